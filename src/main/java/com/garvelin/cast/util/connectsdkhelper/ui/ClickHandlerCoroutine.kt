/*
 * Handles a click on the playing screen by comparing the clicked view with each binding widget in
 * turn and calling the matching activity, media helper or control action. Every matched click then
 * reaches the closing interstitial attempt, while an unrecognised view is logged and returns
 * before it.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log
import android.view.View

import com.garvelin.cast.util.connectsdkhelper.R
import com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper

import unnamed.AlertHelper
import unnamed.AppUtils
import unnamed.DozeSettings
import unnamed.ScreenNavigator

internal suspend fun handleClick(view: View, activity: PlayingActivity) {
    val binding = activity.binding
    // The branches are checked in order and at most one runs, so each view should appear in only
    // one of them.
    if (view === binding.subtitleButton) {
        activity.openSubtitleDialog()
    } else if (view === binding.previousButton) {

        MediaControlHelper.instance.playPrevious()
    } else if (view === binding.nextButton) {
        MediaControlHelper.instance.playNext(false)
    } else if (view == binding.routeIcon || view == binding.routeLabel) {

        activity.mediaHelper.routeController().showRoutes(activity, null)
    } else if (view === binding.openButton) {
        ScreenNavigator.open(activity)
    } else if (view === binding.skipButton) {
        activity.openSkipDialog()
    } else if (view === binding.playPauseButton) {
        activity.mediaHelper.mediaControls().togglePlayPause()
    } else if (view === binding.stopButton) {

        activity.mediaHelper.mediaControls().stop()

        // The finish action is handed to tryShowInterstitial, and if that returns false it is run
        // here at once.
        val finishAfterStop = FinishAfterStopAction(activity)
        if (!activity.tryShowInterstitial(
                "PA_stop_video",
                finishAfterStop,
                1
            )
        ) {
            finishAfterStop()
        }
    } else if (view === binding.rewindButton) {
        // Rewind and forward only emit true into the activity's event streams instead of seeking
        // here.
        activity.rewindEvents.onNext(true)
    } else if (view === binding.forwardButton) {
        activity.forwardEvents.onNext(true)
    } else if (view === binding.jumpForwardButton) {
        activity.mediaHelper.mediaControls().jumpForward()
    } else if (view === binding.jumpBackButton) {
        activity.mediaHelper.mediaControls().jumpBack()
    } else if (view === binding.durationText) {
        // Flips isShowRemainingTime, then updateDurationFor redraws the duration text in the new
        // mode.
        activity.isShowRemainingTime = !activity.isShowRemainingTime
        activity.updateDurationFor()
    } else if (view === binding.speedButton) {
        activity.openSpeedMenu()
    } else if (view === binding.infoButton) {
        AlertHelper.showMessage(
            activity,
            activity.getString(R.string.playing_info_title), activity.getString(R.string.playing_info_message), null
        )
    } else if (
        view === binding.volumeButton
    ) {

        if (activity.mediaHelper.supportsVolumeControl()) {
            activity.openVolumeDialog()
        } else {
            AlertHelper.showMessage(
                activity,
                activity.getString(R.string.volume_unsupported_title), activity.getString(R.string.volume_unsupported_message), null
            )
        }
    } else if (view === binding.triangleButton) {

        AppUtils.logEvent("triangle_clicked", "true", null)
        activity.openBatteryDialog()
    } else if (view === binding.deviceMenuButton) {

        activity.openDeviceMenu()
    } else if (view === binding.repeatButton) {
        // Reads the stored repeat flag, which defaults to false, and writes its negation, so the
        // first tap turns repeat on; updateRepeatTint then shows the new state.
        val repeatValue = !DozeSettings.getPreferences(activity).getBoolean("pref_cast_repeat", false)
        DozeSettings.putBoolean(activity, "pref_cast_repeat", repeatValue)
        activity.updateRepeatTint()
    } else if (view === binding.audioTracksButton) {
        activity.openAudioTracks()
    } else {
        Log.w(PlayingActivity.tag, "Unexpected click " + view.id)
        return
    }
    // Runs after every matched branch, including stop, so stop makes a second interstitial attempt
    // after its own.
    activity.tryShowInterstitial("PA_Main_Click", null, 0)
}
