package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

import unnamed.e61
import unnamed.sr2
import unnamed.ServiceError

private class PositionCallback(
    private val activity: PlayingActivity,
    private val emitter: sr2<in Boolean>
) : e61.d {
    /**
     * A null error is swapped for a generic exception, so onError never gets null.
     */
    override fun a(error: ServiceError?) {
        Log.i(tagOf(PlayingActivity), "backoff error")
        emitter.onError(error ?: Exception("error getting position"))
    }

    override fun onSuccess(position: Long?) {
        Log.i(tagOf(PlayingActivity), "backoff $position")
        // A position of -1 means the receiver has not reported one yet
        if (position != null && position == -1L || activity.mediaHelper.requestBannerAd() == -1L) {
            emitter.onError(Exception("No position yet"))
        } else {
            emitter.a(true)
        }
    }
}
