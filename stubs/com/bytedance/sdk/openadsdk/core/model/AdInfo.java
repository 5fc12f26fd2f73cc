// Stand-in for Pangle SDK's loaded ad list (not served).
package com.bytedance.sdk.openadsdk.core.model;

import java.util.ArrayList;
import java.util.List;

public class AdInfo {
    private final List<MaterialMeta> ads = new ArrayList<>();
    private String rawJson;
    private long cacheTime;

    public static void save(AdInfo adInfo) {
    }

    public List<MaterialMeta> getAds() {
        return ads;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }
}
