// Stand-in for Pangle SDK's worker thread (not served): one handler thread for requests.
package com.bytedance.sdk.openadsdk.core;

import android.os.Handler;
import android.os.HandlerThread;

public final class ThreadHelper {
    private static Handler handler;

    public static synchronized void init() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("pangle-net");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public static synchronized Handler getHandler() {
        init();
        return handler;
    }
}
