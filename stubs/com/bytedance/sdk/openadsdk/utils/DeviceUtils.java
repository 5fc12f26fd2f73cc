// Stand-in for Pangle SDK's device info (not served): read from the platform.
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUtils {
    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }

    public static JSONObject getDeviceInfo(Context context, boolean full) throws JSONException {
        JSONObject info = new JSONObject().put("model", Build.MODEL).put("os", Build.VERSION.SDK_INT);
        return full ? info.put("brand", Build.BRAND) : info;
    }

    public static String getStorageState(Context context) {
        return Environment.getExternalStorageState();
    }

    public static String getGpuInfo() {
        return "";
    }

    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static boolean isDefaultMode() {
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    }

    private static boolean has(Context context, int transport) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(transport);
    }

    public static boolean isWifiConnected(Context context) {
        return has(context, NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return has(context, NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
