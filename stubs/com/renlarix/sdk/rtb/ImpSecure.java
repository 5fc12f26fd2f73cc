package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum ImpSecure (values from the OpenRTB 2.5 lists). */
public enum ImpSecure {
    SECURE(1);

    private final int value;

    ImpSecure(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
