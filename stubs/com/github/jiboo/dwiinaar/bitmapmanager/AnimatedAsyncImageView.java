// Stand-in for the third-party bitmap manager's image view: shows a placeholder at once, decodes
// image files on a small background executor into a shared BitmapCache, then shows them on the
// UI thread.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AnimatedAsyncImageView extends ImageView {

    private static final Executor EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AnimatedAsyncImageView");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final BitmapCache CACHE = new BitmapCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

    private final int _placeholderRes;
    private BitmapCache.Key _key;
    private int _request;
    private boolean _pending;
    private boolean _paused;
    private boolean _loaded;

    public AnimatedAsyncImageView(Context context, AttributeSet attrs, int defStyle, int placeholderDrawableRes) {
        super(context, attrs, defStyle);
        _placeholderRes = placeholderDrawableRes;
        super.setImageResource(placeholderDrawableRes);
    }

    public Drawable getImageDrawable() {
        return getDrawable();
    }

    public boolean loaded() {
        return _loaded;
    }

    /** Shows the placeholder, then the file's image once it is decoded. */
    public void setImageFile(File file) {
        _request++;
        _loaded = false;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = getWidth() > 0 ? getWidth() : dm.widthPixels;
        int height = getHeight() > 0 ? getHeight() : dm.heightPixels;
        _key = new BitmapCache.Key(file.getAbsolutePath(), width, height);
        Bitmap cached = CACHE.get(_key);
        if (cached != null) {
            _pending = false;
            show(_key, cached);
            return;
        }
        super.setImageResource(_placeholderRes);
        _pending = true;
        if (!_paused)
            startLoad();
    }

    @Override
    public void setImageResource(int resId) {
        _request++;
        _pending = false;
        _loaded = true;
        super.setImageResource(resId);
    }

    /** Resumes loading; a file set while paused is loaded now. */
    public void load() {
        _paused = false;
        if (_pending)
            startLoad();
    }

    /** Holds loading until load() is called. */
    public void pause() {
        _paused = true;
    }

    /** Called on the UI thread once a decoded image is shown. */
    public void onDrawableVisible(BitmapCache.Key key, Drawable image, View view) {
    }

    private void startLoad() {
        _pending = false;
        final int request = _request;
        final BitmapCache.Key key = _key;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(key);
                if (bitmap == null)
                    return;
                CACHE.put(key, bitmap);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request == _request)
                            show(key, bitmap);
                    }
                });
            }
        });
    }

    private void show(BitmapCache.Key key, Bitmap bitmap) {
        _loaded = true;
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        setImageDrawable(drawable);
        onDrawableVisible(key, drawable, this);
    }

    private static Bitmap decode(BitmapCache.Key key) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(key._path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int sample = 1;
        while (options.outWidth / (sample * 2) >= key._width && options.outHeight / (sample * 2) >= key._height)
            sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(key._path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
