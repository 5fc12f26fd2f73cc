/*
 * Adapts a MediaControl position query to an Rx emitter: a usable position emits true, and a
 * failed or missing position becomes an error on the stream.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

import io.reactivex.ObservableEmitter
import unnamed.MediaControl
import unnamed.ServiceError

internal class PositionCallback(
    private val activity: PlayingActivity,
    private val emitter: ObservableEmitter<in Boolean>
) : MediaControl.PositionListener {
    override fun onError(error: ServiceError?) {
        Log.i(PlayingActivity.tag, "backoff error")
        // A null ServiceError is replaced by a generic exception, so the emitter always receives a
        // throwable.
        emitter.onError(error ?: Exception("error getting position"))
    }

    override fun onSuccess(position: Long?) {
        Log.i(PlayingActivity.tag, "backoff $position")
        // A position of -1 means the receiver has not reported one yet
        if (position == -1L || activity.mediaHelper.position == -1L) {
            emitter.onError(Exception("No position yet"))
        } else {
            emitter.onNext(true)
        }
    }
}
