// Stand-in for Pangle SDK's upload counters (not served): each upload goes to the log.
package com.bytedance.sdk.openadsdk.event.stats;

import android.util.Log;

public final class UploadStats {
    public static final int TYPE_EVENTS = 1;
    public static final int TYPE_BATCH = 2;

    public static void record(int type, boolean success, int code, long duration) {
        Log.i("PangleStats", "upload " + type + " ok " + success + " code " + code + " in " + duration + " ms");
    }
}
