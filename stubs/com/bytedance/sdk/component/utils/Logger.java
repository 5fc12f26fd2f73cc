// Stand-in for Pangle SDK's logger (not served); decode is a pass-through of the hidden strings.
package com.bytedance.sdk.component.utils;

import android.util.Log;

import java.util.Arrays;

public final class Logger {
    public static String decode(String s) {
        return s;
    }

    public static void info(String tag, Object... message) {
        Log.i("Pangle" + tag, Arrays.toString(message));
    }

    public static void debug(String tag, Object... message) {
        Log.d("Pangle" + tag, Arrays.toString(message));
    }

    public static void error(String tag, String message) {
        Log.e("Pangle" + tag, message);
    }
}
