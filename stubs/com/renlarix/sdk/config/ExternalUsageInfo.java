package com.renlarix.sdk.config;

import com.renlarix.sdk.RenlaRixSettings;

/** Stand-in for the ad SDK's ExternalUsageInfo: whether the SDK runs inside a named module. */
public class ExternalUsageInfo {
    public static boolean hasUsageInfo(UsageInfoType type, String name) {
        return type == UsageInfoType.MODULE && name.equals(RenlaRixSettings.getSdkModuleName());
    }
}
