package com.renlarix.sdk.telemetry;

/** Stand-in for the ad SDK's TelemetryActionParam: one named value of a telemetry action. */
public class TelemetryActionParam {
    private final TelemetrySdkParamType type;
    private final String value;

    public TelemetryActionParam(TelemetrySdkParamType type, String value, boolean important) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
