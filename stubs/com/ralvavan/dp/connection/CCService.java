// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

/**
 * A server entry point: the pattern and the service name sent with a request.
 */
public class CCService {

    private String _pattern;
    private String _service;

    public CCService(String pattern, String service) {
        _pattern = pattern;
        _service = service;
    }

    public String getPattern() {
        return _pattern;
    }

    public String getService() {
        return _service;
    }
}
