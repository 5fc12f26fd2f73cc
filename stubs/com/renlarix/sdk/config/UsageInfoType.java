package com.renlarix.sdk.config;

/** Stand-in for the ad SDK's UsageInfoType: what an external usage entry names. */
public enum UsageInfoType {
    MODULE
}
