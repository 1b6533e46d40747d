package com.ralvavan.dp.mykiosk;

import android.widget.Toast;

import com.ralvavan.dp.reader.engine.ReaderNotificationReceiverService;

/**
 * Allows to detect when the magazine has returned (called). Essentially used for the interactive content.
 *
 */
public class MKReaderNotificationReceiver extends ReaderNotificationReceiverService {

    /*
     * (non-Javadoc)
     * @see
     * com.ralvavan.dp.reader.engine.ReaderNotificationReceiverService#onReaderReturnedSuccessfully
     * ()
     */
    @Override
    public void onReaderReturnedSuccessfully() {

    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.reader.engine.ReaderNotificationReceiverService#onReaderErrorOccured(int, java.lang.String)
     */
    @Override
    public void onReaderErrorOccured(int errorCode, String errorMessage) {

    }

    @Override
    public void onReaderNotificationReceived(String sender, String message) {

        // Shows every reader notification as a long toast with sender and message; the other two
        // callbacks do nothing.
        Toast.makeText(this, "Mykiosk received a notification : \n " + sender + ", " + message, Toast.LENGTH_LONG).show();

    }

}
