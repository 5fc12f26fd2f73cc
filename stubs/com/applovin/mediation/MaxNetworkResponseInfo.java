/*
 * Stand-in for one mediated network's answer in AppLovin MAX's waterfall report.
 */
package com.applovin.mediation;

import android.os.Bundle;

public class MaxNetworkResponseInfo {
    public enum AdLoadState { AD_LOADED, FAILED_TO_LOAD }

    private final String mediatedNetwork;
    private final AdLoadState adLoadState;
    private final long latencyMillis;
    private final MaxError error;

    public MaxNetworkResponseInfo(String mediatedNetwork, AdLoadState adLoadState, long latencyMillis, MaxError error) {
        this.mediatedNetwork = mediatedNetwork;
        this.adLoadState = adLoadState;
        this.latencyMillis = latencyMillis;
        this.error = error;
    }

    public String getMediatedNetwork() {
        return mediatedNetwork;
    }

    public AdLoadState getAdLoadState() {
        return adLoadState;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    /**
     * Always empty here; MAX returns the credentials set up for that network.
     */
    public Bundle getCredentials() {
        return new Bundle();
    }

    public MaxError getError() {
        return error;
    }
}
