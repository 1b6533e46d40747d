/*
 * Holds the server's default port, the preference file and key names, the upload file prefix and
 * suffix, and the bundled HTML data version that controls re-extraction.
 */
package com.ralvavan.dp.mykiosk.webserver;

public class WSConstants {
	public static final int DEFAULT_SERVER_PORT = 8080;
	
	public static final String PREF_NAME = "MyKioskWebServerPref";
	public static final String PREF_SERVER_PORT = "prefServerPort";
	public static final String PREF_WS_SERVICE_STARTED = "prefIsWSServiceStarted";
	public static final String PREF_HTML_DATA_VERSION = "prefHTMLDataVersion";
	
	public static final String PREFIX_UPLOADED_FILE = "mykiosk_uploaded_";
	public static final String SUFFIX_UPLOADING_FILE = ".mktemp";
	
	public static final String HTML_DATA_VERSION = "2";
}
