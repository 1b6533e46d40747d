// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection.model;

/**
 * A purchased asset: its store key (e.g. "ralvavan_document_viewer_30days") and its purchase id.
 */
public class AssetInfo {
    public String _key;
    public String _id;
}
