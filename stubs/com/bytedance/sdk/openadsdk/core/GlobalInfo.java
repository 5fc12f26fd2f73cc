// Stand-in for Pangle SDK's app-level settings (not served): app id and name, privacy flags, user data, debug mode.
package com.bytedance.sdk.openadsdk.core;

public final class GlobalInfo {
    private static final GlobalInfo instance = new GlobalInfo();
    String appId = "";
    String appName = "";
    String keywords;
    String userData;
    String appExtra;
    int childDirected = -1;
    int gdprConsent = -1;
    int ccpaConsent = -1;
    volatile boolean debugMode;

    public static GlobalInfo getInstance() {
        return instance;
    }

    public int getChildDirected() {
        return childDirected;
    }

    public int getGdprConsent() {
        return gdprConsent;
    }

    public int getCcpaConsent() {
        return ccpaConsent;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getUserData() {
        return userData;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppExtra() {
        return appExtra;
    }
}
