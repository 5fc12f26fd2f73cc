// Stand-in for Pangle SDK's time stamp (not served): wall-clock milliseconds; 0 is unset.
package com.bytedance.sdk.openadsdk.utils;

public final class TimeRecord {
    public final long timestamp;

    public TimeRecord(long timestamp) {
        this.timestamp = timestamp;
    }

    public static TimeRecord now() {
        return new TimeRecord(System.currentTimeMillis());
    }

    public long since(TimeRecord earlier) {
        return timestamp - earlier.timestamp;
    }

    public boolean isValid() {
        return timestamp > 0;
    }
}
