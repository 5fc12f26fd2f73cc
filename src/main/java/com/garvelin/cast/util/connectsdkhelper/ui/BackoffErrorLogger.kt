/*
 * Two error sinks that log a throwable as a warning under PlayingActivity's tag, differing only in
 * message text.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

internal object PositionBackoffErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.w(PlayingActivity.tag, "backoff error", throwable)
    }
}

internal object BackoffErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Log.w(PlayingActivity.tag, "state backoff error", error)
    }
}
