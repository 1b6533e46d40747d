// Stand-in for the maker's path helpers: the file name without its folder and extension.
package com.ralvavan.utils.files;

public class FilePathUtils {

    /** "/sdcard/kiosk/issue.zip" gives "issue". */
    public static String getFileNameProper(String path) {
        if (path == null)
            return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
