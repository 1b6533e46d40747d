/*
 * Stops WSHTTPService on any broadcast it receives, such as the notification's quit action.
 */
package com.ralvavan.dp.mykiosk.webserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WSActionsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		WSHTTPService.stop(context);
	}
}
