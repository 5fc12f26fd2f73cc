// Stand-in for Pangle SDK's config answer (not served).
package com.bytedance.sdk.openadsdk.core.model;

public class ConfigData {
    public int interval;
    public int maxCount;
    public int type;
    public String message;

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
