/*
 * Discovery listener that waits for the saved device to appear again. Before the deadline, a
 * device whose id matches is handed to ReconnectDeviceTask on the main thread. After the deadline,
 * the next added device of any kind removes this listener. Update and remove events are ignored.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import unnamed.ActivityUtils;
import unnamed.ConnectableDevice;
import unnamed.DiscoveryListener;
import unnamed.DiscoveryManager;

class ReconnectDeviceListener implements DiscoveryListener {

    final ReconnectCheck check;

    final long deadline;

    final String lastDeviceId;

    ReconnectDeviceListener(ReconnectCheck reconnectCheck, long deadline, String lastDeviceId) {
        this.check = reconnectCheck;
        this.deadline = deadline;
        this.lastDeviceId = lastDeviceId;
    }

    @Override
    public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice device) {
        long now = System.currentTimeMillis();
        if (now <= deadline) {
            if (device.getId().equals(lastDeviceId)) {
                // The listener is passed twice: once so the task can read the manager and id, and
                // once as the DiscoveryListener the task unregisters.
                ActivityUtils.runOnMainThread(new ReconnectDeviceTask(this, device, this));
            }
        } else {
            check.manager.discoveryManager.removeListener(this);
        }
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice device) {

    }

    @Override
    public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice device) {

    }
}
