package com.renlarix.sdk.internal;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's placement-config service: the configs of the placements come from the
 * setting "renlarix.placements", a JSON object of placement id to placement config
 * ({"openrtb":{"endpoints":[{"url","tagid","media_types"}]}}). A placement without a config has no
 * endpoints.
 */
public class RtbPlacements {
    public static RtbPlacement getPlacement(String placementId) throws Throwable {
        JSONObject all = new JSONObject(System.getProperty("renlarix.placements", "{}"));
        JSONObject placementJson = all.optJSONObject(placementId);
        return placementJson != null
                ? new RtbPlacement(placementId, placementJson)
                : new RtbPlacement(placementId, placementId);
    }
}
