/*
 * Stand-in for AppLovin's SDK settings: keeps what the app sets.
 */
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkSettings {
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();
    private boolean verboseLogging;

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = ids;
    }

    public void setVerboseLogging(boolean verbose) {
        verboseLogging = verbose;
    }
}
