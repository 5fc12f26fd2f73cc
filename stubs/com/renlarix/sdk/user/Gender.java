package com.renlarix.sdk.user;

/** Stand-in for the ad SDK's Gender, with the OpenRTB values. */
public enum Gender {
    MALE("M"),
    FEMALE("F"),
    OTHER("O"),
    UNKNOWN(null);

    private final String value;

    Gender(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
