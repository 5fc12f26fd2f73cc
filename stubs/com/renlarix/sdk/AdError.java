package com.renlarix.sdk;

/** Stand-in for the ad SDK's AdError: the errors reported to ad listeners. */
public enum AdError {
    AD_LOAD_ERROR("The ad failed to load"),
    AD_RUNTIME_ERROR("The ad failed while it was shown");

    private final String errorMessage;

    AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
