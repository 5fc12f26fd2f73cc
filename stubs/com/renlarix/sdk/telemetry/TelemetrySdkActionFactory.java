package com.renlarix.sdk.telemetry;

import com.renlarix.sdk.AdInstanceInfo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ad SDK's TelemetrySdkActionFactory: telemetry actions about an ad instance. */
public class TelemetrySdkActionFactory {
    public static TelemetryAction createAdInstanceAction(TelemetrySdkActionType type, AdInstanceInfo info, String message) {
        return new TelemetryAction("INFO", null, type, params(info, message));
    }

    public static TelemetryAction createAdLifecycleAction(String event, AdInstanceInfo info, String message) {
        List<TelemetryActionParam> params = params(info, message);
        params.add(new TelemetryActionParam(TelemetrySdkParamType.REASON, event, true));
        return new TelemetryAction("INFO", null, TelemetrySdkActionType.AD_LIFECYCLE_EVENT, params);
    }

    public static TelemetryAction createAdInstanceSetTestModeAction(boolean testMode, AdInstanceInfo info) {
        List<TelemetryActionParam> params = params(info, null);
        params.add(new TelemetryActionParam(TelemetrySdkParamType.TEST_MODE, String.valueOf(testMode), true));
        return new TelemetryAction("INFO", null, TelemetrySdkActionType.AD_SET_TEST_MODE, params);
    }

    private static List<TelemetryActionParam> params(AdInstanceInfo info, String message) {
        List<TelemetryActionParam> params = new ArrayList<>();
        info.fillTelemetryExtras(params);
        if (message != null) {
            params.add(new TelemetryActionParam(TelemetrySdkParamType.MESSAGE, message, true));
        }
        return params;
    }
}
