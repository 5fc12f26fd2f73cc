/*
 * Background step of a reconnect to a non-Roku device: logs the attempt, then asks the manager to
 * connect to the rediscovered device, passing null and true.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.util.Log;

import unnamed.AppUtils;

class ReconnectRunnable implements Runnable {

    final ReconnectDeviceTask task;

    ReconnectRunnable(ReconnectDeviceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Log.i(CastSessionManager.TAG, "Reconnecting on start");
        AppUtils.log("Reconnecting on start to " + task.device);
        task.listener.check.manager.connectDevice(task.device, null, true);
    }
}
