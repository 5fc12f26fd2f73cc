package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log
import android.view.View

import com.garvelin.cast.util.connectsdkhelper.R
import com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper

import unnamed.AlertHelper
import unnamed.AppUtils
import unnamed.DozeSettings
import unnamed.ScreenNavigator

/**
 * Matches the clicked view by identity. Every handled view then reaches the main-click
 * interstitial attempt. Unmatched views log and return before it.
 */
private suspend fun handleClick(v: View, activity: PlayingActivity) {
    val binding = activity.binding
    if (v === binding.subtitleButton) {
        activity.openSubtitleDialog()
    } else if (v === binding.previousButton) {

        MediaControlHelper.instance.playPrevious()
    } else if (v === binding.nextButton) {
        MediaControlHelper.instance.playNext(false)
    } else if (v == binding.routeIcon || v == binding.routeLabel) {

        activity.mediaHelper.routeController().showRoutes(activity, null)
    } else if (v === binding.openButton) {
        ScreenNavigator.open(activity)
    } else if (v === binding.skipButton) {
        activity.openSkipDialog()
    } else if (v === binding.playPauseButton) {
        activity.mediaHelper.hasActiveInterval().togglePlayPause()
    } else if (v === binding.stopButton) {

        // Playback stops first. The activity then finishes after the interstitial, or at once when
        // tryShowInterstitial returns false.
        activity.mediaHelper.hasActiveInterval().stop()

        val finishAfterStop = FinishAfterStopAction(activity)
        if (!activity.tryShowInterstitial(
                "PA_stop_video",
                finishAfterStop,
                1
            )
        ) {
            finishAfterStop()
        }
    } else if (v === binding.rewindButton) {
        activity.rewindEvents.a(true)
    } else if (v === binding.forwardButton) {
        activity.forwardEvents.a(true)
    } else if (v === binding.jumpForwardButton) {
        activity.mediaHelper.hasActiveInterval().jumpForward()
    } else if (v === binding.jumpBackButton) {
        activity.mediaHelper.hasActiveInterval().jumpBack()
    } else if (v === binding.durationText) {
        // Switches to or from remaining time, then redraws so the change shows at once.
        activity.isShowRemainingTime = !activity.isShowRemainingTime
        activity.updateDurationFor()
    } else if (v === binding.speedButton) {
        activity.openSpeedMenu()
    } else if (v === binding.infoButton) {
        AlertHelper.showAlert(
            activity,
            R.string.playing_info_title, R.string.playing_info_message
        )
    } else if (
        v === binding.volumeButton
    ) {

        // Shows an explanatory alert instead when the helper reports no volume control.
        if (activity.mediaHelper.supportsVolumeControl()) {
            activity.openVolumeDialog()
        } else {
            AlertHelper.showAlert(
                activity,
                R.string.volume_unsupported_title, R.string.volume_unsupported_message
            )
        }
    } else if (v === binding.triangleButton) {

        AppUtils.logEvent("triangle_clicked", "true", null)
        activity.openBatteryDialog()
    } else if (v === binding.deviceMenuButton) {

        activity.openDeviceMenu()
    } else if (v === binding.repeatButton) {
        // Reads the stored flag, defaulting to false, and saves its negation. The tint is then
        // refreshed to match.
        val repeatValue = !DozeSettings.getPreferences(activity).getBoolean("pref_cast_repeat", false)
        DozeSettings.putBoolean(activity, "pref_cast_repeat", repeatValue)
        activity.updateRepeatTint()
    } else if (v === binding.audioTracksButton) {
        activity.openAudioTracks()
    } else {
        Log.w(tagOf(PlayingActivity), "Unexpected click " + v.getId())
        return
    }
    // Also reached after stop, which has already asked for its own interstitial.
    activity.tryShowInterstitial("PA_Main_Click", null, 0)
}
