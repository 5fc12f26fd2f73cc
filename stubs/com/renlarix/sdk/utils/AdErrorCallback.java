package com.renlarix.sdk.utils;

import com.renlarix.sdk.AdError;

/** Stand-in for the ad SDK's AdErrorCallback: where an ad's config sends its errors. */
public interface AdErrorCallback {
    void onAdError(AdError adError, String errorMessageCustom);
}
