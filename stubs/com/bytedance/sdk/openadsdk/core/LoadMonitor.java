// Stand-in for Pangle SDK's load monitor (not served): logs the request count.
package com.bytedance.sdk.openadsdk.core;

import android.util.Log;

import com.bytedance.sdk.openadsdk.event.stats.RequestStats;

public final class LoadMonitor {
    private static final LoadMonitor instance = new LoadMonitor();

    public static LoadMonitor getInstance() {
        return instance;
    }

    public void check() {
        Log.d("PangleLoad", "requests so far: " + RequestStats.requestCount);
    }
}
