/*
 * An error sink that logs a media info failure as a warning under PlayingActivity's tag and
 * rethrows nothing.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

internal object MediaInfoErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Log.w(PlayingActivity.tag, "requestion media info", throwable)
    }
}
