/*
 * Ends a running state backoff: logs the duration and position, refreshes the activity's duration,
 * then disposes positionSubscription so a later backoff can start.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

internal class PositionBackoffUpdate(private val activity: PlayingActivity) {
    suspend operator fun invoke() {
        Log.w(
            PlayingActivity.tag,
            "state backoff updating ${activity.mediaHelper.duration}:${activity.mediaHelper.position}"
        )
        activity.updateDurationFor()
        activity.positionSubscription?.dispose()
    }
}
