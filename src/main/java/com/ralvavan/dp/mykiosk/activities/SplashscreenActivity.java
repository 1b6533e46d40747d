/*
 * Entry screen that reads the launching intent for a document link, shows a splash layout and,
 * after 1.5 seconds or on a click, starts HomeActivity with that link as an extra. Web and
 * custom-scheme links become a download URL, and file links are kept as an external file URI.
 * HomeActivity starts only after WRITE_EXTERNAL_STORAGE is granted. On M and later the permission
 * is requested; once it is granted, the same launch intent is scheduled through AlarmManager five
 * seconds later and this activity finishes, so the link is parsed again on relaunch.
 */
package com.ralvavan.dp.mykiosk.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.utils.Debug;

public class SplashscreenActivity extends Activity implements View.OnClickListener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private final int PERMISSIONS_REQUEST_STORAGE = 1;

    private View _backgroundView;
    private String _urlFileDownload;
    private String _urlFileExternal;

    /*************************************************************************************************************
     * LIFECYCLE
     *************************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _urlFileDownload = null;
        _urlFileExternal = null;

        if (getIntent() != null) {
            if (Debug.LOGENABLED) {
                Log.d("MyKiosk", "Intent.getAction() = " + getIntent().getAction());
                Log.d("MyKiosk", "Intent.getDataString() = " + getIntent().getDataString());
                Log.d("MyKiosk", "Intent.getScheme() = " + getIntent().getScheme());
                Log.d("MyKiosk", "Intent.getType() = " + getIntent().getType());
                Log.d("MyKiosk", "Intent.toString() = " + getIntent().toString());
            }

            String scheme = getIntent().getScheme();
            Uri uri = getIntent().getData();

            // Both a scheme and data are needed; any other scheme leaves both fields null.
            if (scheme != null && uri != null) {
                if (scheme.equals("http") || scheme.equals("https") || scheme.equals("myKiosk") || scheme.equals("mykiosk") || scheme.equals("aqviewer")) {
                    _urlFileDownload = uri.toString();

                    _urlFileDownload = _urlFileDownload.replace("myKiosk://", "");
                    _urlFileDownload = _urlFileDownload.replace("mykiosk://", "");
                    _urlFileDownload = _urlFileDownload.replace("aqviewer://", "");
                    if (!_urlFileDownload.startsWith("http://") && !_urlFileDownload.startsWith("https://"))
                        _urlFileDownload = "http://" + _urlFileDownload;
                } else if (scheme.equals("file")) {
                    _urlFileExternal = uri.toString();
                }
            }
        }

        buildUI();

        _backgroundView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing starts once the user has left the splash screen.
                if (!isFinishing()) {
                    startMainActivityByDevice();
                }
            }
        }, 1500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_STORAGE: {
                // Only the first result is checked because only one permission is requested. On
                // denial nothing happens, and the splash stays until a click tries again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, getIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);
                    AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                    // RTC uses wall-clock time and does not wake the device; the relaunch fires
                    // about 5000 ms after the grant.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent);

                    finish();
                }
            }
        }
    }

    protected void buildUI() {
        // Inflated with no parent, so the layout's root layout params are not applied until
        // setContentView attaches it.
        _backgroundView = getLayoutInflater().inflate(R.layout.afdpmk_layout_splash, null);

        setContentView(_backgroundView);
    }

    /*************************************************************************************************************
     * LISTENER METHODS
     *************************************************************************************************************/

    @Override
    public void onClick(View v) {
        // A click starts the same flow without waiting for the 1.5 second timer.
        startMainActivityByDevice();
    }

    /*************************************************************************************************************
     * PRIVATE METHODS
     *************************************************************************************************************/

    private void startMainActivityByDevice() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {

            // Before M nothing is requested here, so without the permission no activity starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_STORAGE);
            }

        }
        else {
            Intent intent = new Intent(SplashscreenActivity.this, HomeActivity.class);
            // Each extra is added only when its link was parsed, so HomeActivity may receive
            // neither, one, or both.
            if (_urlFileDownload != null) {
                intent.putExtra(MKBaseActivity.EXTRA_DOWNLOAD_ZAVE, _urlFileDownload);
            }
            if (_urlFileExternal != null) {
                intent.putExtra(MKBaseActivity.EXTRA_EXTERNAL_ZAVE, _urlFileExternal);
            }

            startActivity(intent);
        }
    }

}
