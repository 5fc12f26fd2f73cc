/*
 * Stand-in for AppLovin MAX's waterfall report: no mediated networks are asked here.
 */
package com.applovin.mediation;

import java.util.Collections;
import java.util.List;

public class MaxAdWaterfallInfo {
    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return Collections.emptyList();
    }
}
