/*
 * Stand-in for AppLovin MAX's ad formats and their sizes in dp.
 */
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getLabel() {
        return label;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    /**
     * Returns the fixed size here; MAX computes an adaptive size from the screen width.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        return size;
    }
}
