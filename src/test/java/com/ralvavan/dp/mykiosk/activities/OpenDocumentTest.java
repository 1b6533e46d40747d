package com.ralvavan.dp.mykiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.host.Device;
import com.ralvavan.dp.mykiosk.host.Samples;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.zip.UnzipActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Opening a document from the home grid: refusals, unzip screen, reader launch, progressive download. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpenDocumentTest {

    private Device device;

    @Before
    public void boot() {
        Device.wipeStorage();
        device = Device.boot();
        new File(MKConstants.PATH_DIR).mkdirs();
    }

    @Test
    public void tappedZaveIsUnzippedThenOpensInTheReader() throws IOException {
        File zave = zave("one", "Zave One", "page1.html", "<p>1</p>");
        HomeActivity home = device.launch(null);

        tap(home, "Zave One", true);

        // the unzip screen, then the reader on top of it; nothing else
        List<Activity> screens = device.activities.subList(device.activities.indexOf(home) + 1, device.activities.size());
        assertEquals(2, screens.size());
        Intent unzip = screens.get(0).getIntent();
        assertEquals(zave.getPath(), unzip.getStringExtra("ZipPath"));
        assertTrue(unzip.getBooleanExtra("keepTarget", false));
        Intent reader = ((ReaderPrivateActivity) screens.get(1)).getIntent();
        assertEquals("Zave One", reader.getStringExtra("ExtraDocTitle"));
        String folder = reader.getStringExtra("ExtraDocPath");
        assertEquals(unzip.getStringExtra("targetPath"), folder);
        assertTrue(new File(folder, "page1.html").isFile());
        assertFalse(reader.hasExtra("ExtraDebug") || reader.hasExtra("ExtraIgnoreGUIXML"));
        assertTrue(doc("Zave One").isExtracted());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Opened Zave One"));
    }

    @Test
    public void foreignAndExpiredDocumentsAreRefused() throws IOException {
        folder("foreign", "Foreign", "<localDevice>another-device</localDevice>");
        File old = folder("old", "Old", "");
        // Known to the kiosk since the epoch: its 15 days are long gone.
        Samples.write(new File(MKConstants.PATH_DIR, ".data"), "{\"" + old.getPath() + "\":1}");
        Samples.write(new File(MKConstants.CACHE_FOLDER_PATH, ".datasave"), "<documents><document><title>Old</title><localPath>" + old.getPath()
                + "</localPath><localModifiedDate>" + (System.currentTimeMillis() + 86400000L) + "</localModifiedDate></document></documents>");
        HomeActivity home = device.launch(null);

        tap(home, "Foreign", true);
        assertEquals(home.getString(R.string.error_noaccess_comics), ShadowToast.getTextOfLatestToast());
        tap(home, "Old", true);
        assertEquals(home.getString(R.string.afdpmk_error_expired), ShadowToast.getTextOfLatestToast());
        assertNull(device.front(ReaderPrivateActivity.class));
    }

    @Test
    public void unreadableFolderAndMissingZaveGiveErrorDialogs() throws IOException {
        File gone = folder("gone", "Gone", "");
        File zave = zave("lost", "Lost", "page1.html", "<p>1</p>");
        HomeActivity home = device.launch(null);
        new File(gone, "documentInfo.xml").delete();
        zave.delete();

        tap(home, "Gone", true);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.afdpreaderengine_dialog_title_error), shadowOf(first).getTitle().toString());
        assertTrue(shadowOf(first).getMessage().toString().contains(gone.getPath()));
        tap(home, "Gone", true); // the failed launch no longer blocks the next one
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());

        tap(home, "Lost", true);
        assertEquals("File Not Found Error.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(device.front(ReaderPrivateActivity.class));
    }

    @Test
    public void launchFlagsBecomeReaderExtrasAndPendingLaunchIgnoresTaps() throws IOException {
        folder("flags", "Flags", "");
        HomeActivity home = device.launch(null);

        press(home, R.id.debug);
        ReaderPrivateActivity debug = device.front(ReaderPrivateActivity.class);
        assertTrue(debug.getIntent().getBooleanExtra("ExtraDebug", false));
        assertFalse(debug.getIntent().hasExtra("ExtraIgnoreGUIXML"));

        tap(home, "Flags", true); // while the reader is pending
        assertSame(debug, device.front(ReaderPrivateActivity.class));

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home); // back from the reader
        device.waitForDocuments();
        press(home, R.id.default_gui);
        Intent gui = device.front(ReaderPrivateActivity.class).getIntent();
        assertTrue(gui.getBooleanExtra("ExtraIgnoreGUIXML", false));
        assertFalse(gui.hasExtra("ExtraDebug"));
    }

    @Test
    public void zaveUrlSetInDetailsStartsProgressiveDownload() throws Exception {
        folder("issue7", "Seven", "");
        byte[] body = Samples.zip("page.html", "<p>seven</p>");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/issue7.zave", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HomeActivity home = device.launch(null);
            home.showDetailPanel(doc("Seven"));
            TextView toggle = home._detailsView.findViewById(R.id.editToggle);
            toggle.performClick();
            ((TextView) home._detailsView.findViewById(R.id.editURL)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/issue7.zave");
            toggle.performClick();

            press(home, R.id.read);

            assertEquals("issue7", device.front(ReaderPrivateActivity.class).getIntent().getStringExtra("ExtraIssueID"));
            File page = new File(home.getExternalCacheDir(), "zaves/issue7/page.html");
            device.waitUntil(() -> page.isFile() && !notifications().isEmpty(), 20000);
            assertEquals("<p>seven</p>", new String(Files.readAllBytes(page.toPath()), "UTF-8"));
            Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
            assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backWhileUnzipRunsAsksToStopItAndLeaves() throws Exception {
        zave("big", "Big", "p0", "0", "p1", "1", "p2", "2");
        HomeActivity home = device.launch(null);
        // The unzip blocks on its first page, a pipe, until the test reads it.
        File pipe = new File(doc("Big").getUnzipPath(), "p0");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        tap(home, "Big", false);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).getNextStartedActivity();
        UnzipActivity unzip = device.start(UnzipActivity.class, request.intent);
        AlertDialog dialog;
        RandomAccessFile reader;
        try {
            home.onBackPressed();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        } finally {
            reader = new RandomAccessFile(pipe, "rw");
        }
        device.waitUntil(unzip::isFinishing, 20000);
        reader.close();

        assertEquals(home.getString(R.string.dialog_warning_finish_with_task_running), shadowOf(dialog).getMessage().toString());
        assertTrue(home.isFinishing());
        assertEquals("CANCELLED", shadowOf(unzip).getResultIntent().getStringExtra("ResultError"));
        assertFalse(new File(pipe.getParent(), "p2").exists());
        assertEquals(home.getString(R.string.notif_extracting) + " big", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    private void tap(HomeActivity home, String title, boolean pump) {
        GridView grid = null;
        for (int i = 0; i < home._homeLayout.getChildCount(); i++) {
            if (home._homeLayout.getChildAt(i) instanceof GridView) grid = (GridView) home._homeLayout.getChildAt(i);
        }
        for (int i = 0; i < grid.getCount(); i++) {
            if (title.equals(((Document) grid.getItemAtPosition(i)).getTitle())) grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
        }
        if (pump) device.pump();
    }

    /** Opens the document's details panel and presses one of its buttons, which launch after 125 ms. */
    private void press(HomeActivity home, int button) {
        home.showDetailPanel(home._documents.get(0));
        home._detailsView.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        device.pump();
    }

    private Document doc(String title) {
        return DataManager.getInstance(Device.app()).getDocuments().stream().filter(d -> title.equals(d.getTitle())).findFirst().get();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static File folder(String name, String title, String xml) throws IOException {
        File folder = new File(MKConstants.PATH_DIR, name);
        Samples.write(new File(folder, "documentInfo.xml"), info(title, xml));
        return folder;
    }

    private static File zave(String name, String title, String... entries) throws IOException {
        File zave = new File(MKConstants.PATH_DIR, name + ".zave");
        Object[] namesAndContents = new Object[entries.length + 2];
        namesAndContents[0] = "documentInfo.xml";
        namesAndContents[1] = info(title, "");
        System.arraycopy(entries, 0, namesAndContents, 2, entries.length);
        return Samples.write(zave, Samples.zip(namesAndContents));
    }

    private static String info(String title, String xml) {
        return "<document><title>" + title + "</title>" + xml + "</document>";
    }
}
