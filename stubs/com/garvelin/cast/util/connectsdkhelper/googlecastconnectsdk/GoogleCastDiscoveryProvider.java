/*
 * Stand-in for the app's Google Cast discovery provider (googlecastconnectsdk/GoogleCastDiscoveryProvider.java, issue [protocols]'s; delete this when it joins the build):
 * keeps its filters; it searches no network, so it finds nothing.
 */
package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.DeviceDiscoveryListener;
import unnamed.DeviceDiscoveryProvider;
import unnamed.DiscoveryFilter;

public class GoogleCastDiscoveryProvider implements DeviceDiscoveryProvider {
    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();

    public GoogleCastDiscoveryProvider(Context context) {
    }

    @Override public void start() { }
    @Override public void stop() { }
    @Override public void reset() { }
    @Override public void rescan() { }
    @Override public void addListener(DeviceDiscoveryListener listener) { }
    @Override public void addDeviceFilter(DiscoveryFilter filter) { filters.add(filter); }
    @Override public boolean removeDeviceFilter(DiscoveryFilter filter) { return filters.remove(filter); }
    @Override public boolean isEmpty() { return filters.isEmpty(); }

    /** Would set up the Cast framework; there is none here. */
    public void initCastContext(Context context, boolean firstCheck) { }
}
