// Stand-in for the maker's file helpers: recursive delete and size with java.io.File.
package com.ralvavan.framework.utils.io;

import java.io.File;

public class FileUtils {

    public static boolean deleteDirectory(String path) {
        return delete(new File(path));
    }

    public static long dirSize(File file) {
        File[] children = file.listFiles();
        if (children == null)
            return file.length();
        long size = 0;
        for (File child : children)
            size += dirSize(child);
        return size;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        return file.delete();
    }
}
