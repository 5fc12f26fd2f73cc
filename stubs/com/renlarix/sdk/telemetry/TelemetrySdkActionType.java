package com.renlarix.sdk.telemetry;

/** Stand-in for the ad SDK's TelemetrySdkActionType: the kinds of telemetry actions. */
public enum TelemetrySdkActionType {
    AD_INSTANCE_CREATED,
    AD_INSTANCE_DESTROYED,
    AD_LOAD_REQUESTED,
    AD_SHOW_REQUESTED,
    AD_SET_TEST_MODE,
    AD_LIFECYCLE_EVENT,
    RTB_BID_REQUEST_SENT,
    RTB_BID_RESPONSE_RECEIVED,
    RTB_INELIGIBLE_RESPONSE,
    RTB_WINING_BID_SELECTED
}
