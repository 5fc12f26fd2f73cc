package com.renlarix.sdk.config;

/** Stand-in for the ad SDK's ObservableConfigKey: the keys of an ad's config. */
public enum ObservableConfigKey {
    AD_INSTANCE_INFO,
    AD_ERROR_CALLBACK,
    MUTED,
    MAX_CLOSE_BUTTON_DELAY,
    TEST_MODE
}
