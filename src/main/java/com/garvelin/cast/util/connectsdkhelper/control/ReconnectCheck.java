/*
 * Looks for the last device saved in the default shared preferences and starts a discovery
 * listener that tries to reconnect to it. The stored id is cleared before the search begins. The
 * listener only acts within a 20-second window, and it is registered only when a device id was
 * found.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import unnamed.ActivityUtils;
import unnamed.AppUtils;

class ReconnectCheck implements Runnable {
    final CastSessionManager manager;

    ReconnectCheck(CastSessionManager controller) {
        this.manager = controller;
    }

    @Override
    public void run() {
        AppUtils.log("check for reconnect");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(manager.appContext);
        String device = prefs.getString("connectsdkhelper.lastdevice", null);
        manager.clearLastDevice();
        // 20000 ms from now; ReconnectDeviceListener ignores matches after this time.
        final long deadline = System.currentTimeMillis() + 20000L;
        if (device != null) {
            ActivityUtils.assertBackgroundThread();
            manager.discoveryManager.addListener(new ReconnectDeviceListener(this, deadline, device));
        }
    }
}
