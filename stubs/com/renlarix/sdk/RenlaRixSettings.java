package com.renlarix.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Locale;

/** Stand-in for the ad SDK's RenlaRixSettings: device, app and SDK values the bid request sends. */
public class RenlaRixSettings {
    static Context appContext;
    private static boolean expiredAdReloading = true;
    private static boolean limitTrackingEnabled;
    private static String advertisingId;

    public static boolean isExpiredAdReloading() {
        return expiredAdReloading;
    }

    public static void setExpiredAdReloading(boolean reloading) {
        expiredAdReloading = reloading;
    }

    public static boolean isLimitTrackingEnabled() {
        return limitTrackingEnabled;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    /** Called with what the advertising-id lookup found. */
    public static void setAdvertisingIdInfo(String id, boolean limitTracking) {
        advertisingId = id;
        limitTrackingEnabled = limitTracking;
    }

    public static String getAppName() {
        return appContext == null ? null : appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
    }

    public static String getAppVersionName() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName;
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    public static String getDeviceIp() {
        return null;
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isTabletDevice() {
        return appContext != null && appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static String getTestCeltraIdForPlacement(String placementId) {
        return null;
    }

    public static String getSdkModuleName() {
        return System.getProperty("renlarix.module.name");
    }

    public static String getSdkModuleVersion() {
        return System.getProperty("renlarix.module.version");
    }

    public static String getSdkAdapterName() {
        return null;
    }

    public static String getSdkAdapterVersion() {
        return null;
    }
}
