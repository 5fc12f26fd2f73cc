package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log

/**
 * Logs the helper's current values, then calls updateDurationFor on the activity.
 */
private suspend fun updateDurationAndPosition(activity: PlayingActivity) {
    Log.w(
        tagOf(PlayingActivity),
        "backoff updating ${activity.mediaHelper.requestBannerAd()}:${activity.mediaHelper.forwardEvents}"
    )
    activity.updateDurationFor()
}
