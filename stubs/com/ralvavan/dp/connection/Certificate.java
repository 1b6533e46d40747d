// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.model.certificate.ApplicationDetailsInfo;

import java.util.Collections;
import java.util.List;

/**
 * The application's certificate on the platform: one entry, whose bundle id is the app's package name.
 */
public class Certificate {

    private List<ApplicationDetailsInfo> _applicationDetailInfo;

    Certificate(String bundleId) {
        _applicationDetailInfo = Collections.singletonList(new ApplicationDetailsInfo(bundleId));
    }

    public List<ApplicationDetailsInfo> getApplicationDetailInfo() {
        return _applicationDetailInfo;
    }
}
