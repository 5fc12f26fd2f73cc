// Stand-in for Pangle SDK's load timing listener (not served).
package com.bytedance.sdk.openadsdk.core.model;

import com.bytedance.sdk.openadsdk.utils.TimeRecord;

public interface StatsListener {
    void onLoaded(TimeRecord request, TimeRecord response, int code, TimeRecord parsed);
}
