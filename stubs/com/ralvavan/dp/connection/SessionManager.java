// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

public class SessionManager {

    private String _token;

    SessionManager() {}

    void open(String token) {
        _token = token;
    }

    public boolean hasSessionOpen() {
        return _token != null;
    }

    /**
     * @return the session token, or null without an open session
     */
    public String getToken() {
        return _token;
    }

    public void invalidateSession() {
        _token = null;
    }
}
