package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum Protocol (values from the OpenRTB 2.5 lists). */
public enum Protocol {
    VAST_2(2),
    VAST_3(3),
    VAST_2_WRAPPER(5),
    VAST_3_WRAPPER(6),
    VAST_4(7),
    VAST_4_WRAPPER(8);

    private final int value;

    Protocol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
