package com.renlarix.sdk;

import android.content.Context;
import android.util.Log;

import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;

/** Stand-in for the ad SDK's entry class RenlaRix: logging, version, privacy preferences, init. */
public class RenlaRix {
    private static final String TAG = "RenlaRix";
    private static RenlaRixPrivacyPreferences privacyPreferences = new RenlaRixPrivacyPreferences.Builder().build();

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static String getSdkVersion() {
        return "1.0.0";
    }

    public static RenlaRixPrivacyPreferences getPrivacyPreferences() {
        return privacyPreferences;
    }

    public static void setPrivacyPreferences(RenlaRixPrivacyPreferences preferences) {
        privacyPreferences = preferences;
    }

    /** Keeps the application context that the settings read the app's name, version and screen from. */
    public static void initSdkServices(Context context) {
        RenlaRixSettings.appContext = context.getApplicationContext();
    }
}
