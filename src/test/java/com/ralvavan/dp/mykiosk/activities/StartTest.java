package com.ralvavan.dp.mykiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ViewFlipper;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    private Device device;

    @Before
    public void boot() {
        Device.wipeStorage();
        device = Device.boot();
    }

    @Test
    public void launcherLeadsToHomeShowingNoDocumentsMessage() {
        HomeActivity home = device.launch(null);

        assertSame(home.viewSwitch.getCurrentView(), home._noZavesError);
        assertEquals(home.getString(R.string.afdpmk_error_no_zaves), home._noZavesError.getText().toString());
    }
}
