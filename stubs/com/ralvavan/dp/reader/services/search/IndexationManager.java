// Stand-in for the maker's indexation service: indexes the text files of each completed issue into
// the CentralizedIndexDB of the cache folder.
package com.ralvavan.dp.reader.services.search;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.search.CentralizedIndexDB;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IndexationManager {

    private Context _context;

    /**
     * Runs before the activity's onCreate, so it only keeps the reference.
     */
    public IndexationManager(Context context) {
        _context = context;
    }

    /**
     * Creates the folder and the index database in it.
     */
    public void requestDBCopy(String indexFolderPath) {
        new File(indexFolderPath).mkdirs();
        CentralizedIndexDB database = CentralizedIndexDB.getInstance(_context, indexFolderPath);
        database.openDatabase();
        database.closeDatabase();
    }

    /**
     * The listener indexes, in the background, each text file of a completed issue under the
     * issue folder's name as document id.
     */
    public ZaveDownloadManager.OnUnzipCompleteListener addCompleteUnzipListener(final String indexFolderPath) {
        return new ZaveDownloadManager.OnUnzipCompleteListener() {
            @Override
            public void onUnzipComplete(String issueId, final String issueFolderPath) {
                Executors.getMultipleExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        indexIssue(indexFolderPath, new File(issueFolderPath));
                    }
                });
            }
        };
    }

    private void indexIssue(String indexFolderPath, File issueFolder) {
        CentralizedIndexDB database = CentralizedIndexDB.getInstance(_context, indexFolderPath);
        database.openDatabase();
        try {
            indexFolder(database, issueFolder.getName(), issueFolder, "");
        } finally {
            database.closeDatabase();
        }
    }

    private void indexFolder(CentralizedIndexDB database, String docId, File folder, String pagePrefix) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String page = pagePrefix + file.getName();
            if (file.isDirectory()) {
                indexFolder(database, docId, file, page + "/");
            } else if (page.toLowerCase().matches(".*\\.(html|htm|xml|txt)")) {
                try {
                    database.insert(docId, page, stripTags(readFile(file)));
                } catch (IOException e) {
                    Log.w("IndexationManager", "Cannot index " + file, e);
                }
            }
        }
    }

    private static String readFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    private static String stripTags(String text) {
        return text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
