/*
 * Advertises this device on the local network over SSDP and answers searches for its service type.
 * resumeDiscovery starts the broadcast: on a single-thread dispatcher it opens the SsdpClient if
 * there is none and schedules AliveBroadcastTask on a Timer. Each run of that task opens the
 * socket again if needed, starts a receive loop on Dispatchers.IO if none is active, and then
 * multicasts an ssdp:alive NOTIFY. stop and stopIfUnused call cancelSSDP, which sends ssdp:byebye,
 * cancels the task and the loop, and closes the socket. ssdpClient, ssdpTask and broadcastJob are
 * shared between the dispatcher thread, the Timer thread and the IO loop.
 */
package com.connectsdk.discovery.provider

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.WorkerThread
import java.io.IOException
import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import unnamed.ActivityUtils
import unnamed.AppUtils
import unnamed.DiscoveryController
import unnamed.ResponseHelper
import unnamed.ServerInfo
import unnamed.SsdpClient
import unnamed.SsdpRequest

// ssdp
class TVAppRceiverDiscoveryProvider(context: Context) : AbstractReceiverDiscoveryProvider(context) {

    companion object {
        private val TAG: String = TVAppRceiverDiscoveryProvider::class.java.simpleName
        private val sessionUuid: String = UUID.randomUUID().toString()
    }

    private var ssdpClient: SsdpClient? = null
    /**
     * Both start and cancel coroutines run on this one thread, so they execute in the order they
     * are launched.
     */
    private val ssdpDispatcher = newSingleThreadContext("ssdpClient")
    private val serviceType = "urn:receiver.example:service:WVCReceiver:1"
    private val locationUrl: String
        get() = ServerInfo.localUrl()
    private val ntHeader: String
        get() = "NT: $serviceType"
    private val usnHeader: String
        get() = "USN: uuid:${AppUtils.uuid()}::$serviceType"
    private val xNameHeader: String
        get() = "X-NAME: ${Build.MODEL}"
    val newLine = "\r\n"

    @WorkerThread
    private fun ensureSocket() {
        // Opens a socket only when there is no client or it is closed. If the source address is
        // null or an IOException is thrown, ssdpClient keeps its old value, so callers must check
        // it for null afterwards.
        if (ssdpClient?.isOpen() != true) {
            try {
                val srcAddr = ResponseHelper.sourceAddress(localIp())
                if (srcAddr != null) {
                    ssdpClient = createSocket(srcAddr)
                } else {
                    AppUtils.reportException(Exception("Source ip is null"))
                }
            } catch (e: IOException) {
                Log.w(TAG, e)
            }
        }
    }

    /**
     * Replies only when ST exactly equals serviceType; a missing, empty or different ST is
     * ignored. The reply goes by unicast to the sender's address and advertises max-age=60.
     */
    private fun handleSearchRequest(ssdpRequest: SsdpRequest) {
        val st = ssdpRequest.headers.get("ST")
        if (!st.isNullOrEmpty()) {
            if (st == serviceType) {
                var response = "HTTP/1.1 200 OK$newLine"
                response += "ST: $serviceType$newLine"
                response += "LOCATION: $locationUrl$newLine"
                response += "$usnHeader$newLine"
                response += "CACHE-CONTROL: max-age=60$newLine"
                response += "$xNameHeader$newLine"
                // The empty line ends the header block.
                response += newLine
                try {
                    ssdpClient?.sendTo(response, ssdpRequest.sender.getSocketAddress())
                } catch (e: IOException) {
                    Log.w(TAG, "Error sending response")
                }
            }
        }
    }

    @WorkerThread
    private fun sendByeBye() {
        var notification = "NOTIFY * HTTP/1.1$newLine"
        notification += "HOST: 239.255.255.250:1900$newLine"
        notification += "$ntHeader$newLine"
        notification += "$usnHeader$newLine"
        notification += "NTS: ssdp:byebye$newLine"
        notification += newLine
        try {
            // Does nothing if there is no client, for example when the socket never opened.
            ssdpClient?.send(notification)
        } catch (e: IOException) {
            Log.w(TAG, e)
        }
    }

    var ssdpTask: TimerTask ?= null

    var broadcastJob: Job? = null
    private val timer = Timer()

    private fun startSSDPBroadcast() {
        CoroutineScope(ssdpDispatcher).launch {
            if (ssdpClient == null) {
                ensureSocket()
            }
            // The null check stops repeated resumeDiscovery calls from scheduling a second task.
            // The first run is immediate (delay 0) and later runs follow every 30000 ms.
            if (ssdpTask == null) {
                val sst = AliveBroadcastTask()
                ssdpTask = sst
                timer.scheduleAtFixedRate(sst, 0, 30000)
            }
        }
    }

    private fun cancelSSDP() {
        CoroutineScope(ssdpDispatcher).launch {
            // Sent first, while the client is still open, because the socket is closed further
            // down.
            sendByeBye()
            // stop broadcast
            ssdpTask?.cancel()
            ssdpTask = null
            broadcastJob?.cancel()
            broadcastJob = null
            // close UDP socket
            ssdpClient?.close()
            // Clearing these lets a later startSSDPBroadcast open a new socket and schedule a new
            // task.
            ssdpClient = null
        }
    }

    /**
     * Both are empty, so broadcasting begins only through resumeDiscovery.
     */
    override fun start() {
    }

    override fun setActive(active: Boolean) {
    }

    @WorkerThread
    @Throws(IOException::class)
    protected fun createSocket(source: InetAddress): SsdpClient {
        return SsdpClient(source)
    }

    override fun resumeDiscovery() {
        super.resumeDiscovery()
        startSSDPBroadcast()
    }

    override fun stopIfUnused() {
        super.stopIfUnused()
        // Don't go away if someone else is using this
        if (DiscoveryController.get().isInUse(this)) {
            return
        }
        // Cancels only when a task is scheduled, so an idle provider sends no byebye.
        if (ssdpTask != null) {
            Log.w(TAG, "Canceling ssdp timer")
            cancelSSDP()
        }
    }

    override fun stop() {
        super.stop()
        cancelSSDP()
    }

    private inner class AliveBroadcastTask : TimerTask() {
        override fun run() {
            if (ssdpClient == null) {
                ensureSocket()
            }
            if (ssdpClient != null) {
                // A receive loop starts only when no job is active, so each 30-second tick does
                // not start a duplicate. After the loop ends or is cancelled, the next tick starts
                // it again.
                if (broadcastJob?.isActive != true) {
                    broadcastJob = CoroutineScope(Dispatchers.IO).launch {
                        while (isActive) {
                            try {
                                if (ActivityUtils.isUiThread()) {
                                    Log.i(TAG, "UI THREAD")
                                }
                                // The loop ends once cancelSSDP clears the client; an IOException
                                // is only logged and the loop goes on.
                                if (ssdpClient == null) {
                                    Log.w(TAG, "Client was null but $isActive")
                                    break
                                }
                                val packet = ssdpClient?.receive()
                                if (packet != null) {
                                    handleSearchRequest(SsdpRequest(packet))
                                }
                            } catch (e: IOException) {
                                Log.w(TAG, e)
                            }
                        }
                    }
                }
                var broadcast = "NOTIFY * HTTP/1.1$newLine"
                broadcast += "$ntHeader$newLine"
                broadcast += "LOCATION: $locationUrl$newLine"
                broadcast += "$usnHeader$newLine"
                broadcast += "HOST: 239.255.255.250:1900$newLine"
                // Alive notices advertise 1800 seconds, while search replies advertise 60.
                broadcast += "CACHE-CONTROL: max-age=1800$newLine"
                broadcast += "NTS: ssdp:alive$newLine"
                broadcast += "SERVER: wvc/1.0$newLine"
                broadcast += "$xNameHeader$newLine"
                broadcast += newLine
                try {
                    ssdpClient?.send(broadcast)
                } catch (e: IOException) {
                    Log.w(TAG, "Error sending receiver broadcast")
                }
            } else {
                Log.w(TAG, "SSDP client is null")
            }
        }
    }
}
