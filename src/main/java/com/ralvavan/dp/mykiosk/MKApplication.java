package com.ralvavan.dp.mykiosk;

import android.app.Application;

/**
 * The kiosk's application: sets the storage-dependent constants (cache folder, grid item width)
 * before any screen or service uses them.
 */
public class MKApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MKApplicationUtils.initializeConstants(this);
    }
}
