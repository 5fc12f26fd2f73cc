// Stand-in for Pangle SDK's connection type (not served): 1 Wi-Fi, 2 mobile, 0 none.
package com.bytedance.sdk.openadsdk.utils;

import android.content.Context;

public final class ConnectionUtils {
    public static int getType(Context context) {
        return DeviceUtils.isWifiConnected(context) ? 1 : DeviceUtils.isMobileConnected(context) ? 2 : 0;
    }
}
