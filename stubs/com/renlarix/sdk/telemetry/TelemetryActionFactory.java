package com.renlarix.sdk.telemetry;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad SDK's TelemetryActionFactory: HTTP, warning and debug telemetry actions. */
public class TelemetryActionFactory {
    public static TelemetryAction createHttpResponseAction(Object sender, TelemetrySdkActionType type, TelemetryAction request,
                                                           int statusCode, String body, List<TelemetryActionParam> extras) {
        List<TelemetryActionParam> params = extras == null ? new ArrayList<>() : new ArrayList<>(extras);
        params.add(new TelemetryActionParam(TelemetrySdkParamType.MESSAGE, "HTTP " + statusCode, true));
        return new TelemetryAction("INFO", sender, type, params);
    }

    public static TelemetryAction createWarnAction(Object sender, TelemetrySdkActionType type, List<TelemetryActionParam> params) {
        return new TelemetryAction("WARN", sender, type, params);
    }

    public static TelemetryAction createDebugAction(Object sender, TelemetrySdkActionType type, List<TelemetryActionParam> params) {
        return new TelemetryAction("DEBUG", sender, type, params);
    }
}
