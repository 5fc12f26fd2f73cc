package com.renlarix.sdk.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlarix.sdk.RenlaRix;

/**
 * Stand-in for the ad SDK's PrivacyPrefsDefaultsResolver: consent strings the app did not set come
 * from the IAB keys in the default shared preferences (where consent tools store them).
 */
public class PrivacyPrefsDefaultsResolver {
    public static void resolveDefaults(Context context) {
        RenlaRixPrivacyPreferences prefs = RenlaRix.getPrivacyPreferences();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String tcf = prefs.getIabConsentString() != null ? prefs.getIabConsentString() : shared.getString("IABTCF_TCString", null);
        String usp = prefs.getUsPrivacyConsentString() != null ? prefs.getUsPrivacyConsentString() : shared.getString("IABUSPrivacy_String", null);
        RenlaRix.setPrivacyPreferences(new RenlaRixPrivacyPreferences.Builder()
                .setIabConsentString(tcf)
                .setUsPrivacyConsentString(usp)
                .setSubjectToCoppa(prefs.isSubjectToCoppa())
                .setSubjectToGdpr(prefs.isSubjectToGdpr())
                .build());
    }
}
