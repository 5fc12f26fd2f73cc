/*
 * Stand-in for the app's Google Cast discovery provider (googlecastconnectsdk/GoogleCastDiscoveryProvider.java, issue [protocols]'s; delete this when it joins the build):
 * it searches no network, so it finds nothing.
 */
package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import android.content.Context;

import unnamed.NoNetworkDiscoveryProvider;

public class GoogleCastDiscoveryProvider extends NoNetworkDiscoveryProvider {
    public GoogleCastDiscoveryProvider(Context context) {
    }

    /** Would set up the Cast framework; there is none here. */
    public void initCastContext(Context context, boolean firstCheck) { }
}
