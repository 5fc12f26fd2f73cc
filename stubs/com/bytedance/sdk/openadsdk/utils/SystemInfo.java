// Stand-in for Pangle SDK's clock readings (not served).
package com.bytedance.sdk.openadsdk.utils;

import android.os.SystemClock;

public final class SystemInfo {
    public static long getUptime() {
        return SystemClock.uptimeMillis();
    }

    public static long getRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
