// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection.listener;

import com.ralvavan.stitch.domain.model.service.error.ConnectionError;

public interface OnConnectionEstablishedListener {
    void onConnectionEtablished(ConnectionError error);
}
