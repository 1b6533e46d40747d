package com.ralvavan.dp.mykiosk;

import android.os.Environment;

/**
 * Class who contain all constants of MyKiosk App
 */
public class MKConstants {
    /** The indicates whether expiration checks should be enabled or not **/
    public static final boolean ENABLE_EXPIRATION_CHECKS = true;

    /**
     * Whether provisioned checks should be enabled. Being a static final boolean it is inlined
     * where used, so changing it requires recompiling its callers.
     */
    public static final boolean ENABLE_PROVISIONED_CHECKS = true;

    /** The Constant PATH_DIR. */
    public static final String PATH_DIR = Environment.getExternalStorageDirectory().toString() + "/My Zaves/";

    /** The Constant PATH_DIR_LEGACY. */
    public static final String PATH_DIR_LEGACY = Environment.getExternalStorageDirectory().toString() + "/myKiosk/";

    /** The path used for the cache. Set in MKApplicationUtils.initializeConstants while still at its default value */
    public static String CACHE_FOLDER_PATH = MKConstants.DEFAULT_VALUE_PATH;

    /** The Constant DEFAULT_VALUE_PATH. */
    public static final String DEFAULT_VALUE_PATH = "_";

    /** The Constant SAVEFILE_NAME. */
    public static final String SAVEFILE_NAME = ".datasave";

    /** The Constant LOG_FILENAME. */
    public final static String LOG_FILENAME = "DPMyKioskLOG.txt";
}
