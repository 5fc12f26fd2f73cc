/*
 * Handles the result of the stop that PlayVideoTask sends before playing. After a successful stop,
 * play is retried through PlayDelayedTask 1000 ms later on the shared handler.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.util.Log;

import unnamed.ActivityUtils;
import unnamed.ResponseListener;
import unnamed.ServiceError;

class StopCallback implements ResponseListener<Object> {

    final PlayVideoTask task;

    StopCallback(PlayVideoTask playVideoTask) {
        this.task = playVideoTask;
    }

    @Override
    public void onSuccess(Object object) {
        Log.w(CastSessionManager.TAG, "Was able to stop before playing " + object);
        ActivityUtils.getHandler().postDelayed(new PlayDelayedTask(this), 1000);
    }

    @Override
    public void onError(ServiceError pe) {
        Log.w(CastSessionManager.TAG, "Unable to stop before playing, going to try anyways.", pe);
        // A failed stop still leads to playback, started at once rather than after the delay.
        task.manager.playVideo(task.mediaInfo, task.startTime, task.endTime, task.mode);
    }
}
