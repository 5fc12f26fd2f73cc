package com.renlarix.sdk.utils;

import com.renlarix.sdk.AdError;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;

/** Stand-in for the ad SDK's AdErrorHelper: hands an error to the config's error callback. */
public class AdErrorHelper {
    public static void onAdError(AdError adError, ObservableConfig config) {
        Object callback = config == null ? null : config.getValue(ObservableConfigKey.AD_ERROR_CALLBACK);
        if (callback instanceof AdErrorCallback) {
            ((AdErrorCallback) callback).onAdError(adError, null);
        }
    }

    public static void onAdRenderingError(ObservableConfig config) {
        onAdError(AdError.AD_RUNTIME_ERROR, config);
    }
}
