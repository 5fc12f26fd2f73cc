// Stand-in for Pangle SDK's helpers (not served). The hosts are blank in the files: every URL is built on the gateway
// address from the system property pangle.gateway.url (a loopback stand-in in tests and runs).
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;

import java.util.UUID;

public final class AdUtils {
    public static String gateway() {
        return System.getProperty("pangle.gateway.url", "");
    }

    public static String decode(String s) {
        return s;
    }

    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent", "Android");
    }

    public static String getAdTag(MaterialMeta ad) {
        return ad == null ? "" : "ad_" + ad.id;
    }

    public static void debugLog(String tag, String message, Context context) {
        Log.d("Pangle" + tag, message);
    }

    public static String buildUrl(String path, boolean secure) {
        return gateway() + "/ad/" + path;
    }

    public static String getTypeTag(int adType) {
        return "type_" + adType;
    }

    public static String getStatsUrl() {
        return gateway() + "/stats";
    }

    public static String getLogUrl(String unit) {
        return gateway() + "/log/" + unit;
    }

    public static String getApiUrl(String path) {
        return gateway() + "/api/" + path;
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getTotalStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }
}
