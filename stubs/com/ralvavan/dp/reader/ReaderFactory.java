// Stand-in for the maker's reader factory. The reader itself is the maker's renderer; this plain
// stand-in only checks that the folder holds a document and hands back the launch intent.
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;

public class ReaderFactory implements IReaderFactory {

    private static final String[] DOCUMENT_FILES = { "documentInfo.xml", "documentInfo.proj", "comicInfo.xml", "comicInfo.proj" };

    private final String _path;
    private final Intent _extras = new Intent();

    public ReaderFactory(Activity activity, String path) {
        _path = path;
    }

    @Override
    public void putExtra(String key, int value) {
        _extras.putExtra(key, value);
    }

    @Override
    public void putExtra(String key, boolean value) {
        _extras.putExtra(key, value);
    }

    @Override
    public void putExtra(String key, String value) {
        _extras.putExtra(key, value);
    }

    @Override
    public void putExtra(String key, Serializable value) {
        _extras.putExtra(key, value);
    }

    @Override
    public void enableGlasspane() {
        _extras.putExtra("ExtraGlasspane", true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void start(Activity activity) {
        EventsListener<Intent> listener = (EventsListener<Intent>) activity;
        for (String name : DOCUMENT_FILES) {
            if (new File(_path, name).isFile()) {
                Intent intent = new Intent(_extras);
                intent.setComponent(new ComponentName(activity, "com.ralvavan.dp.reader.ReaderActivity"));
                intent.putExtra("ExtraDocPath", _path);
                listener.onDocTypeDetermined(intent);
                return;
            }
        }
        listener.onDocTypeDeterminationException(new FileNotFoundException("No document found in " + _path));
    }
}
