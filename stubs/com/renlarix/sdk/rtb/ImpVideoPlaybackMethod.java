package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum ImpVideoPlaybackMethod (values from the OpenRTB 2.5 lists). */
public enum ImpVideoPlaybackMethod {
    ON_PAGE_LOAD_WITH_SOUND_ON(1),
    ON_PAGE_LOAD_WITH_SOUND_OFF(2);

    private final int value;

    ImpVideoPlaybackMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
