// Stand-in for Pangle SDK's per-slot frequency config (not served), by numeric code id.
package com.bytedance.sdk.openadsdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SlotConfig {
    public static final Map<Integer, SlotConfig> configs = new ConcurrentHashMap<>();
    int count;
    int interval;
    int limit;
    int period;

    public int getCount() {
        return count;
    }

    public int getInterval() {
        return interval;
    }

    public int getLimit() {
        return limit;
    }

    public int getPeriod() {
        return period;
    }
}
