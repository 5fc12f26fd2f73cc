// Stand-in for Pangle SDK's ROM detection (not served): by the build's manufacturer and display name.
package com.bytedance.sdk.openadsdk.utils;

import android.os.Build;

public final class RomUtils {
    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static String getRomName() {
        return Build.DISPLAY;
    }

    public static boolean isEmui(String romName) {
        return romName != null && romName.toLowerCase().contains("emui");
    }
}
