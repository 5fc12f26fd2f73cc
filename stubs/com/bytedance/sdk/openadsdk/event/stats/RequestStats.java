// Stand-in for Pangle SDK's request counters (not served).
package com.bytedance.sdk.openadsdk.event.stats;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestStats {
    public static final AtomicInteger successCount = new AtomicInteger();
    public static final AtomicInteger errorCount = new AtomicInteger();
    public static final AtomicInteger emptyCount = new AtomicInteger();
    public static final AtomicInteger adCount = new AtomicInteger();
    public static final AtomicInteger httpErrorCount = new AtomicInteger();
    public static final AtomicInteger failCount = new AtomicInteger();
    public static final AtomicInteger networkErrorCount = new AtomicInteger();
    public static final AtomicInteger requestCount = new AtomicInteger();

    public static void recordError(int code, String message) {
        Log.w("PangleStats", "error " + code + " " + message);
    }

    public static void flush() {
        Log.i("PangleStats", "requests " + requestCount + " ads " + adCount + " fails " + failCount);
    }
}
