package com.garvelin.cast.util.connectsdkhelper.ui

import com.getkeepsafe.taptargetview.TapTargetView

import unnamed.DozeSettings
import unnamed.AppUtils

/**
 * Every callback except onTargetDismissed records the playback hint as shown. Only onTargetClick
 * also opens the battery dialog.
 */
internal class TapTargetListener(private val activity: PlayingActivity) :
    TapTargetView.Listener() {

    override fun onOuterCircleClick(view: TapTargetView) {
        super.onOuterCircleClick(view)
        DozeSettings.setPlaybackHintShown(AppUtils.getApplication().getContext(), true)
    }

    override fun onTargetClick(view: TapTargetView) {
        super.onTargetClick(view)
        DozeSettings.setPlaybackHintShown(AppUtils.getApplication().getContext(), true)
        activity.openBatteryDialog()
    }

    /**
     * onTargetDismissed only defers to the base class and does not record the hint as shown.
     */
    override fun onTargetDismissed(view: TapTargetView, userInitiated: Boolean) {
        super.onTargetDismissed(view, userInitiated)
    }

    override fun onTargetLongClick(view: TapTargetView) {
        super.onTargetLongClick(view)
        DozeSettings.setPlaybackHintShown(AppUtils.getApplication().getContext(), true)
    }
}
