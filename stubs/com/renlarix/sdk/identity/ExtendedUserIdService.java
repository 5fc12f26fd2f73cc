package com.renlarix.sdk.identity;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Stand-in for the ad SDK's ExtendedUserIdService: extended user ids (eids) and the UI thread. */
public class ExtendedUserIdService {
    /** No identity provider runs here, so no eids are added. */
    public static void includeIdsToRtbRequest(JSONObject request) {
    }

    public static void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
