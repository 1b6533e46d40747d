// Stand-in for the maker's zave download manager: fetches an issue's zave over HTTP, unzips it into
// <cache dir>/zaves/<issue id>, posts a notification that opens the task's success intent, then tells
// the listeners.
package com.ralvavan.utils.zave;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZaveDownloadManager {

    public enum ZaveType {
        MULTIPART
    }

    public interface OnUnzipCompleteListener {
        void onUnzipComplete(String issueId, String issueFolderPath);
    }

    private static final String CHANNEL_ID = "ZaveDownloadManager";
    private static ZaveDownloadManager _instance;

    private final Context _context;
    private final List<OnUnzipCompleteListener> _listeners = new CopyOnWriteArrayList<OnUnzipCompleteListener>();

    private ZaveDownloadManager(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized ZaveDownloadManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new ZaveDownloadManager(context);
        }
        return _instance;
    }

    public void addListener(OnUnzipCompleteListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(OnUnzipCompleteListener listener) {
        _listeners.remove(listener);
    }

    public void getZave(final DownloadRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File cache = _context.getExternalCacheDir() != null ? _context.getExternalCacheDir() : _context.getCacheDir();
                File folder = new File(cache, "zaves/" + request.getIssueId());
                File zave = new File(cache, request.getIssueId() + ".download");
                try {
                    download(request.getZaveUrl(), zave);
                    // Nothing named and n != 2: every entry is extracted.
                    UnzipTask.unzip(zave.getPath(), folder.getPath(), new String[0], 0);
                } catch (IOException e) {
                    Log.w("ZaveDownloadManager", "Download of " + request.getZaveUrl() + " failed", e);
                    return;
                } finally {
                    zave.delete();
                }
                notifyDone(request);
                final String path = folder.getPath();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnUnzipCompleteListener listener : _listeners) {
                            listener.onUnzipComplete(request.getIssueId(), path);
                        }
                    }
                });
            }
        }).start();
    }

    private static void download(String url, File out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            org.apache.commons.io.FileUtils.copyInputStreamToFile(connection.getInputStream(), out);
        } finally {
            connection.disconnect();
        }
    }

    private void notifyDone(DownloadRequest request) {
        NotificationManager manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setContentTitle(request.getIssueId())
                .setAutoCancel(true);
        TaskInfo info = request.getTaskInfo();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setSmallIcon(info.getSmallIcon())
                .setColor(info.getColor())
                .setContentIntent(PendingIntent.getActivity(_context, 0, info.getSuccessIntent(), flags));
        manager.notify(request.getIssueId().hashCode(), builder.build());
    }
}
