// Stand-in for the maker's reader screen (its renderer): a plain text view of what it was asked to open.
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.ReaderNotificationReceiverService;

public class ReaderPrivateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String title = getIntent().getStringExtra("ExtraDocTitle");
        StringBuilder text = new StringBuilder();
        text.append(title).append('\n').append(getIntent().getStringExtra("ExtraDocPath")).append('\n');
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!key.equals("ExtraDocTitle") && !key.equals("ExtraDocPath")) {
                    text.append('\n').append(key).append(": ").append(extras.get(key));
                }
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);

        Intent notification = new Intent(ReaderNotificationReceiverService.ACTION_NOTIFICATION).setPackage(getPackageName());
        // Named explicitly, as the app's manifest declares it for this action.
        ServiceInfo receiver = getPackageManager().resolveService(notification, 0).serviceInfo;
        notification.setClassName(receiver.packageName, receiver.name);
        notification.putExtra("sender", getClass().getSimpleName());
        notification.putExtra("message", "Opened " + title);
        startService(notification);
    }
}
