/*
 * Stand-in for Amazon APS's registration: keeps the app key and settings; requests fail until
 * it has been given an app key.
 */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;

    private final String appKey;
    private DTBAdNetworkInfo adNetworkInfo;
    private String[] mraidVersions;
    private MRAIDPolicy mraidPolicy;
    private boolean logging;
    private boolean testing;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The context is ignored in this stub; the APS SDK uses it to initialize.
     */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        instance.adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        instance.mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        instance.mraidPolicy = policy;
    }

    public static void enableLogging(boolean enable) {
        instance.logging = enable;
    }

    public static void enableTesting(boolean enable) {
        instance.testing = enable;
    }
}
