package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

internal object BackoffErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Errors are only logged; nothing is refreshed or disposed here.
        Log.w(PlayingActivity.tag, "state backoff error", error)
    }
}
