/*
 * Stand-in for the device-control library's Zeroconf discovery provider (issue [protocols]'s):
 * keeps its filters; it searches no network, so it finds nothing.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.DeviceDiscoveryListener;
import unnamed.DeviceDiscoveryProvider;
import unnamed.DiscoveryFilter;

public class ZeroconfDiscoveryProvider implements DeviceDiscoveryProvider {
    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();

    public ZeroconfDiscoveryProvider(Context context) {
    }

    @Override public void start() { }
    @Override public void stop() { }
    @Override public void reset() { }
    @Override public void rescan() { }
    @Override public void addListener(DeviceDiscoveryListener listener) { }
    @Override public void addDeviceFilter(DiscoveryFilter filter) { filters.add(filter); }
    @Override public boolean removeDeviceFilter(DiscoveryFilter filter) { return filters.remove(filter); }
    @Override public boolean isEmpty() { return filters.isEmpty(); }
}
