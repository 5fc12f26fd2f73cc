/*
 * A function object that finishes its PlayingActivity; the stop click passes it to
 * tryShowInterstitial.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

internal class FinishAfterStopAction(
    private val activity: PlayingActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
