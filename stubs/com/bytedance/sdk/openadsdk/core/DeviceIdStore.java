// Stand-in for Pangle SDK's device id store (not served): the id the gateway last sent, in shared preferences.
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

public final class DeviceIdStore {
    public static void save(Context context, String id) {
        context.getSharedPreferences("pangle_device", Context.MODE_PRIVATE).edit().putString("id", id).apply();
    }

    public static String get(Context context) {
        return context.getSharedPreferences("pangle_device", Context.MODE_PRIVATE).getString("id", "");
    }
}
