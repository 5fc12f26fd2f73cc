/*
 * Decides a Roku reconnect from the app currently running on the device.
 * RokuChannelService.mayReconnectWith judges the reported launch parameters, and when it allows,
 * the manager connects as for other devices. An error only logs, so no reconnect happens.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.util.Log;

import com.connectsdk.service.RokuChannelService;

import unnamed.AppUtils;
import unnamed.DialLaunchParams;
import unnamed.DialService;
import unnamed.ServiceError;

class RunningAppCallback implements DialService.ActiveAppListener {

    final ReconnectDeviceTask task;

    RunningAppCallback(ReconnectDeviceTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(DialLaunchParams dialLaunchParams) {
        Log.i(CastSessionManager.TAG, "Got running app for reconnect " + dialLaunchParams);
        boolean shouldReconnect = true;
        // Null launch parameters mean no app was reported, so the reconnect goes ahead.
        if (dialLaunchParams != null) {
            shouldReconnect = RokuChannelService.Companion.mayReconnectWith(dialLaunchParams, false);
        }
        if (shouldReconnect) {
            AppUtils.log("Reconnecting on start to " + task.device);
            Log.i(CastSessionManager.TAG, "Reconnecting to roku");
            task.listener.check.manager.connectDevice(task.device, null, true);
        } else {
            Log.i(CastSessionManager.TAG, "Not reconnecting to roku because another channel is running.");
        }
    }

    @Override
    public void onError(ServiceError error) {
        Log.w(CastSessionManager.TAG, "Failed to get running app for reconnect", error);
    }
}
