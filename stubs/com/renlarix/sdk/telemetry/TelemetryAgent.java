package com.renlarix.sdk.telemetry;

import com.renlarix.sdk.RenlaRix;

/** Stand-in for the ad SDK's telemetry agent of one ad: logs each action (no telemetry server here). */
public class TelemetryAgent {
    private final String owner;

    public TelemetryAgent(String owner) {
        this.owner = owner;
    }

    public void onAction(TelemetryAction action) {
        RenlaRix.logDebug("[Telemetry " + owner + "] " + action);
    }
}
