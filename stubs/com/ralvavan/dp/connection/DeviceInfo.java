// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

import android.content.Context;

import com.ralvavan.utils.DeviceUtils;

public class DeviceInfo {

    private Context _context;

    protected DeviceInfo(Context context) {
        _context = context;
    }

    /**
     * The device's one OpenUDID, the id that the settings panel mails and documents list in localDevice.
     */
    public String getOpenUDID() {
        return DeviceUtils.getOpenUDID(_context);
    }

    /**
     * The id of an older id scheme, for devices registered under it. This stand-in has no older scheme: null.
     */
    public String getDeprecatedUDID() {
        return null;
    }
}
