// Stand-in for Pangle SDK's system property reader (not served): a JVM system property, "" when unset or unnamed.
package com.bytedance.sdk.component.utils;

import android.content.Context;

public final class PropertyUtils {
    public static String get(Context context, String key) {
        return key == null || key.isEmpty() ? "" : System.getProperty(key, "");
    }
}
