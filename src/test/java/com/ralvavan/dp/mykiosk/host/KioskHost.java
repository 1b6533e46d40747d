package com.ralvavan.dp.mykiosk.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.mykiosk.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: Robolectric plays the device. It mounts the folder given as -Dkiosk.storage
 * as external storage, opens the launcher activity as Android does (with the link given as
 * -Dkiosk.link, if any), grants the storage permission, lets the splash time pass, runs what the
 * app starts, then prints the texts the home screen shows and saves its screenshot. With
 * -Dkiosk.wifi=true the device reports Wi-Fi connected, so the upload server starts (on 127.0.0.1).
 * Run it with: mvn -q test -Dtest=KioskHost -Dkiosk.storage=FOLDER [-Dkiosk.link=URI] [-Dkiosk.wifi=true]
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land") // a tablet in landscape
public class KioskHost {

    @Test
    public void start() throws Exception {
        Device device = Device.boot();
        if (Boolean.getBoolean("kiosk.wifi")) {
            Device.wifi(100000);
        }
        String link = System.getProperty("kiosk.link", "");
        HomeActivity home = device.launch(link.isEmpty() ? null : Uri.parse(link));
        for (int i = 0; i < 10; i++) { // covers are decoded off the UI thread
            Thread.sleep(100);
            device.pump();
        }
        View screen = home.getWindow().getDecorView();
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("kiosk.screenshot", "target/kiosk-home.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("shown: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
