/*
 * Links the Chromecast device type to the discovery manager. It supplies the service and discovery
 * provider classes that DeviceType.Chromecast is built with. setup makes sure a
 * GoogleCastDiscoveryProvider is registered and given a context. It first looks for an existing
 * provider through updateProviders; if none is found, it registers the Chromecast classes and
 * searches once more.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.connectsdk.service.DeviceService;
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.GoogleCastDiscoveryProvider;
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.GoogleCastService;

import unnamed.DiscoveryManager;
import unnamed.DeviceDiscoveryProvider;

class GoogleCastHelper {
    private static final String logTag = "b";

    protected static Class<? extends DeviceDiscoveryProvider> getDiscoveryProviderClass() {
        return GoogleCastDiscoveryProvider.class;
    }

    protected static Class<? extends DeviceService> getServiceClass() {
        return GoogleCastService.class;
    }

    public static boolean updateProviders(@NonNull Context context, boolean firstCheck) {
        boolean found = false;
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();

        // Calls initCastContext on every GoogleCastDiscoveryProvider the manager holds, not only
        // the first, and reports whether at least one existed.
        for (DeviceDiscoveryProvider provider : discoveryManager.getProviders()) {
            if(provider instanceof GoogleCastDiscoveryProvider) {
                ((GoogleCastDiscoveryProvider)provider).initCastContext(context, firstCheck);
                found = true;
            }
        }
        return found;
    }

    public static void setup(@NonNull Context context, boolean castEnabled) {
        if(!castEnabled) {
            Log.w(logTag, "Google cast not enabled");
            return;
        }
        // castEnabled is always true past the early return, so both passes hand providers a
        // firstCheck of true.
        boolean found = updateProviders(context, castEnabled);

        Log.w(logTag, "Google cast discovery provider found? " + found);

        if(!found) {
            // Provider missing: register it, then look again
            try {
                DeviceType deviceType = DeviceType.Chromecast;
                // Registers the Chromecast service and discovery classes taken from DeviceType,
                // which initializes that enum if it has not been initialized yet.
                DiscoveryManager.getInstance().registerDeviceService(deviceType.getServiceClass(),
                        deviceType.getDiscoveryClass());
            } catch (DiscoveryManager.DiscoveryException e) {
                Log.w(logTag, "Error adding chromecast", e);
            }

            // A failed registration is only logged, so this second pass can still return false.
            found = updateProviders(context, castEnabled);

            Log.w(logTag, "Google cast discovery provider found (second try)? " + found);
        }
    }
}
