/*
 * Sends a volume change to the connected device, with VolumeCallback handling the reply.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import unnamed.ResponseListener;
import unnamed.VolumeControl;

class VolumeSetter implements Runnable {
    final CastSessionManager manager;
    final float volume;
    final ResponseListener callback;

    VolumeSetter(CastSessionManager controller, float volume, ResponseListener callback) {
        this.manager = controller;
        this.volume = volume;
        this.callback = callback;
    }

    @Override
    public void run() {
        // When disconnected or without a VolumeControl, nothing is sent and the caller's callback
        // is never called.
        if (manager.isConnected()) {
            VolumeControl volumeControl = manager.getVolumeControl();
            if (volumeControl != null) {
                volumeControl.setVolume(volume, new VolumeCallback(this));
            }
        }
    }

}
