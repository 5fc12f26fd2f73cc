/*
 * On any Boolean, launches updateDurationAndPosition on the main dispatcher in a new
 * CoroutineScope that is not tied to the activity's lifecycle.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PositionRetryHandler(private val activity: PlayingActivity) :
    (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            updateDurationAndPosition(activity)
        }
    }
}
