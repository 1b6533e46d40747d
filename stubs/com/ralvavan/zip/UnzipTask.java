// Stand-in for the maker's unzip library: extracts with java.util.zip.
package com.ralvavan.zip;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTask {

    /** Extracts only the entries named in onlyFiles; true when at least one was written. */
    public static boolean unzip(String zipPath, String targetPath, String[] onlyFiles) throws IOException {
        return extract(zipPath, targetPath, onlyFiles, true);
    }

    /**
     * n tells how the names are used. 2 (DocumentBuilder's value): the names are the only entries
     * extracted, because the scan reads exactly those metadata files from the target right after.
     * Any other value: every entry except the named ones is extracted.
     */
    public static boolean unzip(String zipPath, String targetPath, String[] ignore, int n) throws IOException {
        return extract(zipPath, targetPath, ignore, n == 2);
    }

    private static boolean extract(String zipPath, String targetPath, String[] names, boolean only) throws IOException {
        List<String> list = Arrays.asList(names);
        File target = new File(targetPath);
        target.mkdirs();
        String root = target.getCanonicalPath() + File.separator;
        boolean written = false;
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (list.contains(entry.getName()) != only) {
                    continue;
                }
                File out = entryFile(target, root, entry);
                if (out == null) {
                    continue;
                }
                org.apache.commons.io.FileUtils.copyInputStreamToFile(zip.getInputStream(entry), out);
                written = true;
            }
        } finally {
            zip.close();
        }
        return written;
    }

    /**
     * The file that entry extracts to under target (whose canonical path with a trailing separator is root), its
     * folders made; null for a folder entry, and for one that would land outside the target (zip-slip).
     */
    static File entryFile(File target, String root, ZipEntry entry) throws IOException {
        File out = new File(target, entry.getName());
        if (!out.getCanonicalPath().startsWith(root)) {
            return null;
        }
        if (entry.isDirectory()) {
            out.mkdirs();
            return null;
        }
        out.getParentFile().mkdirs();
        return out;
    }
}
