package com.renlarix.sdk;

/** Stand-in for the ad SDK's BaseAdListener: the callbacks every ad format gives the app. */
public interface BaseAdListener {
    void onAdLoaded() throws Throwable;

    void onAdNotFilled() throws Throwable;

    void onAdRendered() throws Throwable;

    void onAdClicked() throws Throwable;

    void onAdExpired() throws Throwable;

    void onAdError(AdError adError) throws Throwable;
}
