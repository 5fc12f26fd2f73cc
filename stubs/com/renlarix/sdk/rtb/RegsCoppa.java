package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum RegsCoppa (values from the OpenRTB 2.5 lists). */
public enum RegsCoppa {
    NO(0),
    YES(1);

    private final int value;

    RegsCoppa(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
