package com.renlarix.sdk.mraid;

import com.renlarix.sdk.ExtendedAdType;
import com.renlarix.sdk.rtb.ApiFramework;

/** Stand-in for the ad SDK's MraidAdRenderer: the API frameworks it supports and its extended formats. */
public class MraidAdRenderer {
    public static ApiFramework[] getSupportedApiFrameworks() {
        return ApiFramework.values();
    }

    public enum MraidExtendedAdType implements ExtendedAdType {
        PULLTAB
    }
}
