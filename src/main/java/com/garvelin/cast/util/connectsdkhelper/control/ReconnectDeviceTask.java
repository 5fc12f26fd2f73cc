/*
 * Runs on the main thread when the saved device is rediscovered, and decides whether and how to
 * reconnect. Roku devices with a channel are connected only if the running app allows it, which
 * RunningAppCallback decides. Other devices reconnect in the background unless the manager reports
 * them as already ready.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.util.Log;

import com.connectsdk.service.RokuChannelService;

import unnamed.ActivityUtils;
import unnamed.ConnectableDevice;
import unnamed.DiscoveryListener;

class ReconnectDeviceTask implements Runnable {

    final ReconnectDeviceListener listener;
    final DiscoveryListener discoveryListener;
    final ConnectableDevice device;

    ReconnectDeviceTask(ReconnectDeviceListener listener, ConnectableDevice device, DiscoveryListener discoveryListener) {
        this.listener = listener;
        this.device = device;
        this.discoveryListener = discoveryListener;
    }

    @Override
    public void run() {
        // Conditions are checked again at run time: the app must still be disconnected, no device
        // chooser may be open, and the device must be connectable with the saved id.
        if (!listener.check.manager.isConnected() && device.isConnectable()
                && device.getId().equals(listener.lastDeviceId)
                && listener.check.manager.deviceChooserDialog == null) {
            // The listener is removed before connecting so later discovery events start no second
            // attempt.
            listener.check.manager.discoveryManager.removeListener(discoveryListener);
            if (listener.check.manager.hasRokuChannel(device)) {
                RokuChannelService rcs = (RokuChannelService) device.getServiceByName("Roku Channel");
                rcs.getActiveApp(new RunningAppCallback(this));
            } else {
                if (!listener.check.manager.isDeviceReady(device)) {
                    ActivityUtils.runInBackground(new ReconnectRunnable(this));
                } else {
                    // A device that isDeviceReady reports as ready gets no reconnect.
                    Log.i(CastSessionManager.TAG, "Ignore reconnect for cast device");
                }
            }
        }
    }

}
