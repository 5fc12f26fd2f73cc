package com.garvelin.cast.util.connectsdkhelper.ui

import com.getkeepsafe.taptargetview.TapTargetView

import unnamed.DozeSettings
import unnamed.AppUtils

/**
 * Every callback except d records the playback hint as shown. Only c also opens the battery
 * dialog.
 */
private class TapTargetListener(private val activity: PlayingActivity) :
    TapTargetView.m() {

    override fun a(view: TapTargetView) {
        super.a(view)
        DozeSettings.setPlaybackHintShown(AppUtils.getApplication().getContext(), true)
    }

    override fun c(view: TapTargetView) {
        super.c(view)
        DozeSettings.setPlaybackHintShown(AppUtils.getApplication().getContext(), true)
        activity.openBatteryDialog()
    }

    /**
     * d only defers to the base class and does not record the hint as shown.
     */
    override fun d(view: TapTargetView, userInitiated: Boolean) {
        super.d(view, userInitiated)
    }

    override fun e(view: TapTargetView) {
        super.e(view)
        DozeSettings.setPlaybackHintShown(AppUtils.getApplication().getContext(), true)
    }
}
