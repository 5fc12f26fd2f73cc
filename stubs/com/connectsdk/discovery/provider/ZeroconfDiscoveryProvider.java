/*
 * Stand-in for the device-control library's Zeroconf discovery provider (issue [protocols]'s):
 * it searches no network, so it finds nothing.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;

import unnamed.NoNetworkDiscoveryProvider;

public class ZeroconfDiscoveryProvider extends NoNetworkDiscoveryProvider {
    public ZeroconfDiscoveryProvider(Context context) {
    }
}
