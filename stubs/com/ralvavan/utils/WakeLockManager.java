// Stand-in for the maker's wake lock helper: one partial wake lock, acquired and released in pairs.
package com.ralvavan.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {

    private static WakeLockManager _instance;

    private final PowerManager.WakeLock _wakeLock;

    private WakeLockManager(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyKiosk:WakeLockManager");
    }

    public static synchronized WakeLockManager getInstance(Context context) {
        if (_instance == null)
            _instance = new WakeLockManager(context.getApplicationContext());
        return _instance;
    }

    public synchronized void acquireWakeLock() {
        _wakeLock.acquire();
    }

    public synchronized void releaseWakeLock() {
        if (_wakeLock.isHeld())
            _wakeLock.release();
    }
}
