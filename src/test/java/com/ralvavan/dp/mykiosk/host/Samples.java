package com.ralvavan.dp.mykiosk.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Sample files for the tests: documents' archives and plain files. A content is a String or bytes. */
public final class Samples {

    /** A zip of the given entries: each name followed by its content. */
    public static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write(bytes(namesAndContents[i + 1]));
            }
        }
        return bytes.toByteArray();
    }

    /** Writes the content to the file, making its folder, and returns the file. */
    public static File write(File file, Object content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(content));
        return file;
    }

    private static byte[] bytes(Object content) {
        return content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8);
    }
}
