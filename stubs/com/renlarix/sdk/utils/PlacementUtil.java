package com.renlarix.sdk.utils;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.internal.Callback;

/** Stand-in for the ad SDK's PlacementUtil: test mode, also asked for by a "test:" placement id prefix. */
public class PlacementUtil {
    private static final String TEST_PREFIX = "test:";

    public static void detectTestMode(String placementId, ObservableConfig config, Callback<String> placementIdChanged) {
        if (placementId.startsWith(TEST_PREFIX)) {
            setTestMode(config, true);
            placementIdChanged.call(placementId.substring(TEST_PREFIX.length()));
        }
    }

    public static boolean isTestMode(ObservableConfig config) {
        return config.getBooleanValue(ObservableConfigKey.TEST_MODE);
    }

    public static void setTestMode(ObservableConfig config, boolean testMode) {
        config.setValue(ObservableConfigKey.TEST_MODE, testMode);
    }
}
