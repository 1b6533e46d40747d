// Stand-in for the maker's DRM reader. The DRM decoder is not rebuilt: uncode() returns the bytes
// as they are, so only files that are not DRM-protected decode.
package com.ralvavan.avecomics.drm.ralvavan;

public class AFAveDRMReader {

    private byte[] _fileByte;

    public static void clearStaticFields() {
    }

    public AFAveDRMReader(String parentDir, String fileName, String email) {
    }

    public void setFileByte(byte[] fileByte) {
        _fileByte = fileByte;
    }

    public byte[] uncode() {
        return _fileByte;
    }
}
