/*
 * Stand-in for Play services' pending result: the request runs on its own thread, and its result
 * goes to the callback on the main thread, whether the callback is set before or after it comes.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class PendingResult<R extends Result> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    /** Runs the request (a stand-in's own way in). */
    public PendingResult(Supplier<R> request) {
        new Thread(() -> {
            R r = request.get();
            MAIN.post(() -> deliver(r));
        }, "pending-result").start();
    }

    private synchronized void deliver(R r) {
        result = r;
        if (callback != null) callback.onResult(r);
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        if (result != null) MAIN.post(() -> callback.onResult(result));
    }
}
