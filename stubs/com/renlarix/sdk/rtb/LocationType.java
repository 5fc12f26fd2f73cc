package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum LocationType (values from the OpenRTB 2.5 lists). */
public enum LocationType {
    GPS_LOCATION_SERVICES(1);

    private final int value;

    LocationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
