/*
 * Handles the device's reply to VolumeSetter's request. It stores the volume in the manager only
 * on success, and forwards the success or error to the caller's listener when one was given.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.util.Log;

import unnamed.ResponseListener;
import unnamed.ServiceError;

class VolumeCallback implements ResponseListener<Object> {

    final VolumeSetter setter;

    VolumeCallback(VolumeSetter setter) {
        this.setter = setter;
    }

    @Override
    public void onSuccess(Object object) {
        // The manager records the new volume only after the device accepts it.
        setter.manager.setVolume(setter.volume);
        ResponseListener callback = setter.callback;
        if (callback != null)
            callback.onSuccess(object);
    }

    @Override
    public void onError(ServiceError pe) {
        Log.w(CastSessionManager.TAG, "Error setting volume", pe);
        ResponseListener callback = setter.callback;
        if (callback != null) {
            callback.onError(pe);
        }
    }
}
