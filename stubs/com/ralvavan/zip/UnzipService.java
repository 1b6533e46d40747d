// Stand-in for the maker's unzip service: extracts with java.util.zip on one background thread.
package com.ralvavan.zip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipService extends Service {

    public interface UnzipListener {
        void onExtractionStartPrepare(String archivePath);
        void onExtractionStart(String archivePath, int fileCount);
        void onExtractionProgress(String archivePath, int filesDone, int totalFiles);
        void onExtractionEnd(String archivePath, String errorOrNull);
        void onExtractionCancelled(String archivePath, String message);
    }

    private static final String CANCELLED = "CANCELLED";
    private static final String FILE_NOT_FOUND = "File Not Found Error.";
    private static final String IO_ERROR = "I/O Error.";
    private static final String CLOSE_ERROR = "Close Stream Error.";
    private static final String NO_SPACE = "Not enough space on device.";

    private static final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private static final List<UnzipListener> _listeners = new CopyOnWriteArrayList<UnzipListener>();
    private static final AtomicInteger _pending = new AtomicInteger();
    private static volatile boolean _cancelled;
    private static UnzipService _instance;
    private static Context _context;

    public static boolean isRunning() {
        return _pending.get() > 0;
    }

    /** The running service, or the application context of an extraction started by UnzipActivity. */
    public static Context getInstance() {
        return _instance != null ? _instance : _context;
    }

    public static void addListener(UnzipListener listener) {
        _listeners.add(listener);
    }

    /** Cancels the running extraction and the queued ones. */
    public static void cancel() {
        if (isRunning()) {
            _cancelled = true;
        }
    }

    /** Queues an extraction; the static listeners, then callback (may be null), hear of it on the main thread. */
    public static void extract(Context context, final String zipPath, final String targetPath, final UnzipListener callback) {
        _context = context.getApplicationContext();
        _pending.incrementAndGet();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    error = unzip(zipPath, targetPath, callback);
                } catch (FileNotFoundException e) {
                    error = FILE_NOT_FOUND;
                } catch (IOException e) {
                    String message = String.valueOf(e.getMessage());
                    error = message.contains("ENOSPC") || message.contains("No space left") ? NO_SPACE : IO_ERROR;
                }
                if (_pending.decrementAndGet() == 0) {
                    _cancelled = false;
                }
                final String result = error;
                post(callback, new Call() {
                    @Override
                    void on(UnzipListener l) {
                        if (CANCELLED.equals(result)) {
                            l.onExtractionCancelled(zipPath, CANCELLED);
                        } else {
                            l.onExtractionEnd(zipPath, result);
                        }
                    }
                });
            }
        });
    }

    /** Returns null on success, else the error string. */
    private static String unzip(final String zipPath, String targetPath, UnzipListener callback) throws IOException {
        post(callback, new Call() {
            @Override
            void on(UnzipListener l) {
                l.onExtractionStartPrepare(zipPath);
            }
        });
        if (!new File(zipPath).isFile()) {
            throw new FileNotFoundException(zipPath);
        }
        File target = new File(targetPath);
        target.mkdirs();
        String root = target.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipPath);
        try {
            int count = 0;
            long size = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) {
                    count++;
                    size += Math.max(entry.getSize(), 0);
                }
            }
            if (size > target.getUsableSpace()) {
                return NO_SPACE;
            }
            final int total = count;
            post(callback, new Call() {
                @Override
                void on(UnzipListener l) {
                    l.onExtractionStart(zipPath, total);
                }
            });
            int done = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                if (_cancelled) {
                    return CANCELLED;
                }
                ZipEntry entry = e.nextElement();
                File out = UnzipTask.entryFile(target, root, entry);
                if (out == null) {
                    continue;
                }
                if (!write(zip.getInputStream(entry), out)) {
                    return CLOSE_ERROR;
                }
                final int filesDone = ++done;
                post(callback, new Call() {
                    @Override
                    void on(UnzipListener l) {
                        l.onExtractionProgress(zipPath, filesDone, total);
                    }
                });
            }
        } finally {
            zip.close();
        }
        return null;
    }

    /** Copies in to out; false when the output could not be closed. */
    private static boolean write(InputStream in, File out) throws IOException {
        OutputStream os = new FileOutputStream(out);
        boolean closed = true;
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            in.close();
            try {
                os.close();
            } catch (IOException e) {
                closed = false;
            }
        }
        return closed;
    }

    private abstract static class Call {
        abstract void on(UnzipListener l);
    }

    private static void post(final UnzipListener callback, final Call call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UnzipListener l : _listeners) {
                    call.on(l);
                }
                if (callback != null) {
                    call.on(callback);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        extract(this, intent.getStringExtra("toUnzipPath"), intent.getStringExtra("targetPath"), new UnzipListener() {
            @Override
            public void onExtractionStartPrepare(String archivePath) {
            }

            @Override
            public void onExtractionStart(String archivePath, int fileCount) {
            }

            @Override
            public void onExtractionProgress(String archivePath, int filesDone, int totalFiles) {
            }

            @Override
            public void onExtractionEnd(String archivePath, String errorOrNull) {
                stopSelf(startId);
            }

            @Override
            public void onExtractionCancelled(String archivePath, String message) {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        _instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
