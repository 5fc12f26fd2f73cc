package com.renlarix.sdk.telemetry;

/** Stand-in for the ad SDK's TelemetrySdkParamType: the names of telemetry parameters. */
public enum TelemetrySdkParamType {
    AD_TYPE,
    PLACEMENT_ID,
    MEDIA_TYPES,
    RTB_REQUEST_ID,
    TEST_MODE,
    AD_SIZE,
    REASON,
    MESSAGE
}
