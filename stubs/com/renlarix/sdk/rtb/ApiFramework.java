package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum ApiFramework (values from the OpenRTB 2.5 lists). */
public enum ApiFramework {
    MRAID_2(5),
    MRAID_3(6),
    OMID_1(7);

    private final int value;

    ApiFramework(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
