package com.renlarix.sdk.telemetry;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad SDK's TelemetryAction: one logged SDK event with its parameters. */
public class TelemetryAction {
    private final String level;
    private final String sender;
    private final TelemetrySdkActionType type;
    private final List<TelemetryActionParam> params;

    public TelemetryAction(String level, Object sender, TelemetrySdkActionType type, List<TelemetryActionParam> params) {
        this.level = level;
        this.sender = sender == null ? "" : sender.getClass().getSimpleName();
        this.type = type;
        this.params = params == null ? new ArrayList<>() : params;
    }

    @Override
    public String toString() {
        return level + " " + type + " " + sender + " " + params;
    }
}
