// Stand-in for the publishing platform's connection library (its sign-in and billing server): plain,
// in process, contacts nothing.
package com.ralvavan.dp.connection;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The connection's own encoder, used by protocol versions 10 and below.
 */
public class DPConnect {

    DPConnect() {}

    /**
     * Plain Base64 (standard alphabet, with padding, on one line) of the UTF-8 bytes. No encryption.
     */
    public String encodedDataWithString(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT | Base64.NO_WRAP);
    }
}
