// Stand-in for the maker's async task: doInBackground on the given executor, postExecute on the UI
// thread, nothing delivered after cancel().
package com.ralvavan.utils.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public abstract class Task<P, R> {

    private final P _param;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private volatile boolean _cancelled;

    public Task(P param) {
        _param = param;
    }

    public abstract R doInBackground();

    public void postExecute(R result) {
    }

    /**
     * A running doInBackground is not interrupted, but its result is dropped.
     */
    public void cancel() {
        _cancelled = true;
    }

    public void executeOnExecutor(Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (_cancelled) {
                    return;
                }
                final R result = doInBackground();
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!_cancelled) {
                            postExecute(result);
                        }
                    }
                });
            }
        });
    }

    protected P getParam() {
        return _param;
    }
}
