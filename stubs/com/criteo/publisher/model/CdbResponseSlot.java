// Stand-in for the Criteo SDK's bid slot from the bidder's answer: f cpm, e expired, k native assets,
// h display URL.
package com.criteo.publisher.model;

import com.criteo.publisher.model.nativeads.NativeAssets;

import unnamed.TimeProvider;

public class CdbResponseSlot {
    private final double cpm;
    private final String displayUrl;
    private final NativeAssets nativeAssets;
    private final int ttlInSeconds;
    private final long timeOfDownload;

    public CdbResponseSlot(double cpm, String displayUrl, NativeAssets nativeAssets, int ttlInSeconds,
                           long timeOfDownload) {
        this.cpm = cpm;
        this.displayUrl = displayUrl;
        this.nativeAssets = nativeAssets;
        this.ttlInSeconds = ttlInSeconds;
        this.timeOfDownload = timeOfDownload;
    }

    public double f() {
        return cpm;
    }

    public boolean e(TimeProvider clock) {
        return timeOfDownload + ttlInSeconds * 1000L <= clock.getCurrentTimeInMillis();
    }

    public NativeAssets k() {
        return nativeAssets;
    }

    public String h() {
        return displayUrl;
    }
}
