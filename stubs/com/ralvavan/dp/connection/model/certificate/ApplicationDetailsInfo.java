// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection.model.certificate;

public class ApplicationDetailsInfo {

    private String _bundleId;

    public ApplicationDetailsInfo(String bundleId) {
        _bundleId = bundleId;
    }

    public String getBundleId() {
        return _bundleId;
    }
}
