// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection.listener.publisher;

import com.ralvavan.dp.connection.model.AssetInfo;
import com.ralvavan.stitch.domain.model.service.error.ConnectionError;

import java.util.List;
import java.util.Map;

public interface OnAssetsRetrievedListener {
    void onAssetsRetrieved(Map<String, List<AssetInfo>> assetInfos, ConnectionError error);
}
