/*
 * Stand-in for AppLovin's SDK configuration. Whether consent applies is decided by AppLovin's
 * servers, which are not rebuilt, so the state stays UNKNOWN.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }
}
