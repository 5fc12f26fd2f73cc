/*
 * A consumer that ignores its Boolean argument and only logs a warning under PlayingActivity's
 * tag.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

internal object MediaInfoIgnoreHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        Log.w(PlayingActivity.tag, "Got new media info probably, do nothing")
    }
}
