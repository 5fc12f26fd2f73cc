package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum DeviceType (values from the OpenRTB 2.5 lists). */
public enum DeviceType {
    PHONE(4),
    TABLET(5);

    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
