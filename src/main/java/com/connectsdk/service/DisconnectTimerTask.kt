/*
 * Timer task that disconnects the service when no play-state reply cancelled its timer first.
 */
package com.connectsdk.service

import android.util.Log
import java.util.TimerTask

class DisconnectTimerTask(private val service: AbstractReceiverService?) : TimerTask() {
    override fun run() {
        Log.w(AbstractReceiverService.TAG, "Did not get callback, disconnecting")
        service!!.onDisconnectInternal(false)
    }
}
