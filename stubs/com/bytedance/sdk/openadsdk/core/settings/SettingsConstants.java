// Stand-in for Pangle SDK's hidden-string decoder (not served): a pass-through, nothing is decoded.
package com.bytedance.sdk.openadsdk.core.settings;

public final class SettingsConstants {
    public static String decode(String s) {
        return s;
    }
}
