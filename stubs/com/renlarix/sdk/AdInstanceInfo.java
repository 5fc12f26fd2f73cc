package com.renlarix.sdk;

import com.renlarix.sdk.telemetry.TelemetryActionParam;
import com.renlarix.sdk.telemetry.TelemetryAgent;
import com.renlarix.sdk.telemetry.TelemetrySdkParamType;

import java.util.List;

/** Stand-in for the ad SDK's AdInstanceInfo: who an ad is, for its telemetry. */
public class AdInstanceInfo {
    private final String adType;
    private final String placementId;
    private final TelemetryAgent telemetryAgent;

    public AdInstanceInfo(Object owner, String adType, String placementId) {
        this.adType = adType;
        this.placementId = placementId;
        this.telemetryAgent = new TelemetryAgent(owner.getClass().getSimpleName());
    }

    public TelemetryAgent getTelemetryAgent() {
        return telemetryAgent;
    }

    public void fillTelemetryExtras(List<TelemetryActionParam> extras) {
        extras.add(new TelemetryActionParam(TelemetrySdkParamType.AD_TYPE, adType, true));
        extras.add(new TelemetryActionParam(TelemetrySdkParamType.PLACEMENT_ID, placementId, true));
    }
}
