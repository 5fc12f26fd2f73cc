package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

/**
 * Logs backoff failures at warn level without rethrowing them.
 */
private object BackoffErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.w(tagOf(PlayingActivity), "backoff error", throwable)
    }
}
