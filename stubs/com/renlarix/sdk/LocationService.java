package com.renlarix.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** Stand-in for the ad SDK's LocationService: the last known location, when the app may read it. */
public class LocationService {
    public static Location getLastKnownLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
