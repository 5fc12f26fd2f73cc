/*
 * Answers the play-state probe sent after a missed poll: any result cancels the pending disconnect
 * timer, and only an error also disconnects the service through onDisconnectInternal(false).
 */
package com.connectsdk.service

import android.util.Log
import java.util.Timer
import unnamed.MediaControl
import unnamed.ServiceError

class DisconnectListener(private val timer: Timer?, private val service: AbstractReceiverService?) : MediaControl.PlayStateListener {

    override fun onError(error: ServiceError) {
        timer!!.cancel()
        Log.w(AbstractReceiverService.TAG, "Got error, disconnecting", error)
        service!!.onDisconnectInternal(false)
    }

    override fun onSuccess(state: MediaControl.PlayState) {
        timer!!.cancel()
        Log.w(AbstractReceiverService.TAG, "Got play state, not disconnecting $state")
    }

}
