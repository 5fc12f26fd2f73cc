package com.renlarix.sdk.telemetry;

import android.util.Log;

/** Stand-in for the ad SDK's Telemetry: logs the exceptions the SDK caught. */
public class Telemetry {
    public static void logException(String className, Throwable t) {
        Log.w("RenlaRix", "Exception in " + className, t);
    }
}
