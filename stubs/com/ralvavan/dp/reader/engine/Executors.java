// Stand-in for the maker's reader executors: one shared background pool.
package com.ralvavan.dp.reader.engine;

import java.util.concurrent.Executor;

public class Executors {

    // One worker: KioskSearch fills a single shared result list, so a cancelled search must
    // finish before the next one starts.
    private static final Executor _multipleExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    public static Executor getMultipleExecutor() {
        return _multipleExecutor;
    }
}
