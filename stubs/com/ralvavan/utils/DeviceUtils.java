// Stand-in for the maker's device helpers: screen class, orientation and a per-install id.
package com.ralvavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.UUID;

public class DeviceUtils {

    private static final String PREFS = "OpenUDID";
    private static final String KEY = "openudid";

    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isInPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** A random id made once per install and kept in the "OpenUDID" preferences. */
    public static synchronized String getOpenUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
