/*
 * Receives each Boolean emitted by the playing-state backoff and, on the main dispatcher, runs
 * PositionBackoffUpdate for the activity.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BackoffResultHandler(private val activity: PlayingActivity) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            PositionBackoffUpdate(activity)()
        }
    }
}
