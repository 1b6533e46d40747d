// Stand-in for the maker's reader engine: the factory that picks the reader for a document.
package com.ralvavan.dp.reader.engine;

import android.app.Activity;

import java.io.Serializable;

public interface IReaderFactory {

    /** The activity passed to start() implements this to receive the reader's launch intent. */
    interface EventsListener<T> {
        void onDocTypeDetermined(T result);
        void onDocTypeDeterminationException(Exception e);
    }

    void putExtra(String key, int value);

    void putExtra(String key, boolean value);

    void putExtra(String key, String value);

    void putExtra(String key, Serializable value);

    void enableGlasspane();

    void start(Activity activity);
}
