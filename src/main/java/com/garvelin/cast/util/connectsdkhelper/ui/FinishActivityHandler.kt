/*
 * A function object that calls finish on its PlayingActivity when invoked.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

internal class FinishActivityHandler(private val activity: PlayingActivity) :
    () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
