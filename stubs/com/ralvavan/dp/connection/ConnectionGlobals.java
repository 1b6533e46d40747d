// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

public class ConnectionGlobals {

    /** Protocol version; it must parse as an integer. Not final, so a caller may speak an older version. */
    public static String DPCONNECTION_VERSION = "11";

    /** The market this build is distributed on (Google Play). */
    public static String MARKET_TYPE_ID = "1";
}
