// Stand-in for the third-party bitmap manager's cache: an LruCache of decoded bitmaps, sized in KB.
package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<BitmapCache.Key, Bitmap> {

    BitmapCache(int maxKiloBytes) {
        super(maxKiloBytes);
    }

    @Override
    protected int sizeOf(Key key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    /** A decoded file: its path and the size it was decoded for. */
    public static class Key {
        final String _path;
        final int _width;
        final int _height;

        Key(String path, int width, int height) {
            _path = path;
            _width = width;
            _height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key))
                return false;
            Key k = (Key) o;
            return _path.equals(k._path) && _width == k._width && _height == k._height;
        }

        @Override
        public int hashCode() {
            return (_path.hashCode() * 31 + _width) * 31 + _height;
        }
    }
}
