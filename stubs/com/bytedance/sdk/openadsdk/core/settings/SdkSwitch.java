// Stand-in for Pangle SDK's kill switch (not served).
package com.bytedance.sdk.openadsdk.core.settings;

public final class SdkSwitch {
    public static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
