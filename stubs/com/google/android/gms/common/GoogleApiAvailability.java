/* Stand-in for Play services' availability check: the stand-in Cast framework is always there (version 0). */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    /** 0 is success. */
    public int isGooglePlayServicesAvailable(Context context) { return 0; }

    public int getClientVersion(Context context) { return 0; }
}
