/*
 * Logs the helper's current position and duration, then has the activity redraw its duration
 * display.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

internal suspend fun updateDurationAndPosition(activity: PlayingActivity) {
    Log.w(
        PlayingActivity.tag,
        "backoff updating ${activity.mediaHelper.position}:${activity.mediaHelper.duration}"
    )
    activity.updateDurationFor()
}
