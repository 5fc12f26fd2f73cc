// Stand-in for Pangle SDK's internal container (not served): the settings and the application context.
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

import com.bytedance.sdk.openadsdk.core.settings.SdkSettings;

public final class InternalContainer {
    static volatile Context context;
    private static final SdkSettings settings = new SdkSettings();

    public static SdkSettings getSettings() {
        return settings;
    }

    public static Context getContext() {
        return context;
    }
}
