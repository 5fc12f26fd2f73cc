/*
 * Stand-in for the device-control library's FireTV discovery provider:
 * it searches no network, so it finds nothing.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;

import unnamed.NoNetworkDiscoveryProvider;

public class FireTVDiscoveryProvider extends NoNetworkDiscoveryProvider {
    public FireTVDiscoveryProvider(Context context) {
    }
}
