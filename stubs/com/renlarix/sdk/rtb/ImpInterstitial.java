package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum ImpInterstitial (values from the OpenRTB 2.5 lists). */
public enum ImpInterstitial {
    NOT_INTERSTITIAL(0),
    INTERSTITIAL_OR_FULLSCREEN(1);

    private final int value;

    ImpInterstitial(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
