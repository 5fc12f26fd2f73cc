// Stand-in for Pangle SDK's event reporter (not served): events go to the log; decode is a pass-through of the hidden strings.
package com.bytedance.sdk.openadsdk.event;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;

import org.json.JSONObject;

public final class EventReporter {
    public static String decode(String s) {
        return s;
    }

    public static void logImageEvent(Context context, MaterialMeta ad, String tag, String label, long duration, JSONObject extra) {
        Log.i("PangleEvent", "image " + tag + " " + label + " " + duration + " " + extra);
    }

    public static void logTimedEvent(Context context, MaterialMeta ad, String tag, String label, long duration, JSONObject extra) {
        Log.i("PangleEvent", "timed " + tag + " " + label + " " + duration + " " + extra);
    }

    public static void logAdLoaded(MaterialMeta ad, String tag) {
        Log.i("PangleEvent", "loaded " + tag + " " + ad.id);
    }

    public static void logBlocked(Context context, String message, long time) {
        Log.i("PangleEvent", "blocked " + message + " " + time);
    }
}
