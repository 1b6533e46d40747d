// Stand-in for the maker's reader engine: the service through which the reader notifies the app.
package com.ralvavan.dp.reader.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ReaderNotificationReceiverService extends Service {

    /** Action of the intents the reader sends; the app's subclass needs an intent-filter for it. */
    public static final String ACTION_NOTIFICATION = "com.ralvavan.dp.reader.NOTIFICATION";

    public abstract void onReaderReturnedSuccessfully();

    public abstract void onReaderErrorOccured(int errorCode, String errorMessage);

    public abstract void onReaderNotificationReceived(String sender, String message);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("sender") && intent.hasExtra("message")) {
            onReaderNotificationReceived(intent.getStringExtra("sender"), intent.getStringExtra("message"));
        } else if (intent != null && intent.hasExtra("errorCode")) {
            onReaderErrorOccured(intent.getIntExtra("errorCode", 0), intent.getStringExtra("errorMessage"));
        } else {
            onReaderReturnedSuccessfully();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
