package com.garvelin.cast.util.connectsdkhelper.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import unnamed.e50

private class PositionRetryHandler(private val activity: PlayingActivity) :
    (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        // The confirmed value is ignored. Every call launches one update in a new scope.
        CoroutineScope(e50.c()).launch {
            updateDurationAndPosition(activity)
        }
    }
}
