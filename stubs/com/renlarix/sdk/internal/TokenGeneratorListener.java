package com.renlarix.sdk.internal;

/** Stand-in for the ad SDK's TokenGeneratorListener: the bidding token or why there is none. */
public interface TokenGeneratorListener {
    void onTokenGenerated(String token);

    void onTokenGenerationFailed(String error);
}
