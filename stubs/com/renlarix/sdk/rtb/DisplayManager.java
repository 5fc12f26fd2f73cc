package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum DisplayManager (the values the bid request sends). */
public enum DisplayManager {
    MFX("mfx");

    private final String value;

    DisplayManager(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
