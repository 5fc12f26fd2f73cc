package com.renlarix.sdk.rtb;

/** Stand-in for the ad SDK's OpenRTB enum MfxMediaType (the values the bid request sends). */
public enum MfxMediaType {
    BANNER("banner"),
    VIDEO("video");

    private final String value;

    MfxMediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type whose value is the given name, or null for an unknown name. */
    public static MfxMediaType fromValue(String value) {
        for (MfxMediaType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
