package com.renlarix.sdk.vast;

import com.renlarix.sdk.ExtendedAdType;
import com.renlarix.sdk.rtb.Protocol;

/** Stand-in for the ad SDK's VastAdRenderer: the VAST protocols it supports and its extended formats. */
public class VastAdRenderer {
    public static Protocol[] getSupportedProtocols() {
        return Protocol.values();
    }

    public enum VastExtendedAdType implements ExtendedAdType {
        THUMBNAIL
    }
}
