// Stand-in for the maker's Tin Can (xAPI) library: pings an endpoint with HTTP GET and Basic auth.
// Its result strings are the library's resources (tincan_ping_*), merged into the app's res; aapt
// writes this package's R for them, as for an Android library.
package com.ralvavan.library.tincan;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;

public class PingServer {

    /** Returns the string id for: reached (2xx), credentials refused (401/403), or unreachable. */
    public int pingForStringID(String endpoint, String user, String password) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300)
                return R.string.tincan_ping_reached;
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
                return R.string.tincan_ping_refused;
            return R.string.tincan_ping_unreachable;
        } catch (Exception e) {
            return R.string.tincan_ping_unreachable;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
