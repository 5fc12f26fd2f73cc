package com.renlarix.sdk;

import android.content.Context;

/** Stand-in for the ad SDK's SensorService: no pressure sensor is read here, so none is known. */
public class SensorService {
    public static Float getLastPressure(Context context) {
        return null;
    }
}
