/*
 * Writes a snapshot of documents to a ".datasave" file. setDocumentList replaces a static set, and
 * each handled intent joins the documents' XML inside a documents element, writes it over the file
 * in the folder given by the intent's workingFolderPath extra, and empties the set. Each run is
 * bracketed by DataManager's task count increase and decrease.
 */
package com.ralvavan.dp.mykiosk.dal;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.ralvavan.dp.mykiosk.dal.model.Document;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class SaveDataService extends JobIntentService{

    static final String EXTRA_CACHE_DIR_PATH = "workingFolderPath";

    /**
     * Shared between the caller's thread and the work threads; changes are made while holding its
     * lock.
     */
    private static Set<Document> sDocuments = new HashSet<>();

    public static void setDocumentList(Set<Document> documents){
        synchronized (sDocuments){
            sDocuments.clear();
            sDocuments.addAll(documents);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (sDocuments){
            // Documents not yet written when the service is destroyed are dropped.
            sDocuments.clear();
        }
        super.onDestroy();
    }

    /**
     * From Android 8 on, a JobIntentService ignores plain starts, and DataManager starts this one
     * with startService: the work runs here on its own thread instead.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onHandleWork(intent);
                stopSelf(startId);
            }
        }).start();
        // Each start runs on its own thread; stopSelf(startId) stops the service only if no newer
        // start has arrived, and START_NOT_STICKY means a killed service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        DataManager.getInstance(this).increaseTaskCount();
        String cacheFolderPath = intent.getExtras().getString(EXTRA_CACHE_DIR_PATH);
        // With no path or an empty set nothing is written and the existing file stays as it was.
        if(cacheFolderPath!=null && sDocuments.size()>0){
            StringBuilder documents = new StringBuilder("<documents>");
            synchronized (sDocuments){
                for(Document document : sDocuments){
                    documents.append(document.toXMLString());
                }
                documents.append("</documents>");
                // Cleared under the same lock as the read, so a second run writes nothing unless
                // setDocumentList has filled the set again.
                sDocuments.clear();
            }

            BufferedWriter buffWriter = null;

            try {
                File dataFile = new File(cacheFolderPath + File.separator + ".datasave");
                if(!dataFile.exists()){
                    dataFile.createNewFile();
                }
                // FileWriter truncates the file, so it holds only the latest snapshot.
                buffWriter = new BufferedWriter(new FileWriter(dataFile));

                buffWriter.write(documents.toString());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (buffWriter != null) {
                    try {
                        buffWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        DataManager.getInstance(this).decreaseTaskCount();
    }
}
