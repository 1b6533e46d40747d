// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceInfo {

    private static final String PREF_NAME = "DPConnectionPref";
    private static final String KEY_OPEN_UDID = "openUDID";

    private Context _context;

    protected DeviceInfo(Context context) {
        _context = context;
    }

    /**
     * A random id made on first use and kept in this app's preferences, so it is stable for the install.
     */
    public String getOpenUDID() {
        SharedPreferences prefs = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY_OPEN_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_OPEN_UDID, udid).commit();
        }
        return udid;
    }

    /**
     * The id of an older id scheme, for devices registered under it. This stand-in has no older scheme: null.
     */
    public String getDeprecatedUDID() {
        return null;
    }
}
