// Stand-in for Pangle SDK's per-request extras (not served).
package com.bytedance.sdk.openadsdk.core.model;

import com.bytedance.sdk.openadsdk.utils.TimeRecord;

import org.json.JSONObject;

public class AdRequestExtra {
    public int renderType;
    public JSONObject extraInfo;
    public String requestId;
    public int rewardParam;
    public int fullScreenParam;
    public int splashParam;
    public TimeRecord startRecord = new TimeRecord(0);
    public StatsListener statsListener;
}
