package com.connectsdk.service

import com.connectsdk.R
import com.connectsdk.service.config.ServiceConfig
import java.util.concurrent.ConcurrentHashMap
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.json.JSONObject
import unnamed.DialLaunchParams
import unnamed.DialLaunchResult
import unnamed.DialService
import unnamed.DiscoveryFilter
import unnamed.MediaControl
import unnamed.MediaInfo
import unnamed.MediaPlayer
import unnamed.RemoteConfig
import unnamed.ResponseHelper
import unnamed.ServerInfo
import unnamed.ServiceDescription
import unnamed.ServiceError

/**
 * The app's own Roku channel ("Roku Channel"): started through ECP with the phone's callback
 * address, it plays what it is launched with and reports its state to the servlet [ReportServlet] at
 * /remote_playback/<service hash>.
 */
class RokuChannelService(serviceDescription: ServiceDescription, serviceConfig: ServiceConfig) : RokuServiceBase(serviceDescription, serviceConfig) {
    private var playState = MediaControl.PlayState.Unknown
    private var position = -1L
    private var duration = -1L

    override fun getServiceName(): String = "Roku Channel"

    override fun getPriority(): Int = R.drawable.ic_roku

    /** Launches the channel with the callback address; ready once the Roku takes it. */
    override fun connect() {
        services[getServiceUUIDHash()] = this
        launchApp(channel(), getWelcomeParams(), object : DialService.LaunchListener {
            override fun onSuccess(result: DialLaunchResult?) = reportConnected(true)
            override fun onError(error: ServiceError) = reportFailure(error)
        })
    }

    override fun onDisconnectInternal(willFallback: Boolean) {
        connected = false
        services.remove(getServiceUUIDHash())
    }

    override fun isPlayMediaSupported(): Boolean = true
    override fun isPlayStateSupported(): Boolean = true
    override fun isPositionSupported(): Boolean = true
    override fun isDurationSupported(): Boolean = true

    /** Launches the channel with the media's address, type and title. */
    override fun playMedia(media: MediaInfo, shouldLoop: Boolean, listener: MediaPlayer.MediaLoadListener) {
        val params = (getWelcomeParams() ?: JSONObject()).put("url", media.url).put("mimeType", media.mimeType)
            .put("mediaType", media.type.name.lowercase()).put("title", media.title)
        launchApp(channel(), params, object : DialService.LaunchListener {
            override fun onSuccess(result: DialLaunchResult) = ResponseHelper.success(listener, MediaPlayer.LaunchSession(result, this@RokuChannelService))
            override fun onError(error: ServiceError) = ResponseHelper.error(listener, error)
        })
    }

    override fun getPlayState(listener: MediaControl.PlayStateListener) = ResponseHelper.success(listener, playState)
    override fun getPosition(listener: MediaControl.PositionListener) = ResponseHelper.success(listener, position)
    override fun getDuration(listener: MediaControl.DurationListener) = ResponseHelper.success(listener, duration)

    /** A report of the channel: {"state": "playing"|"paused"|"buffering"|"finished", "position", "duration"} (ms). */
    private fun onReport(report: JSONObject) {
        playState = MediaControl.PlayState.values().firstOrNull { it.name.equals(report.optString("state"), true) } ?: playState
        position = report.optLong("position", position)
        duration = report.optLong("duration", duration)
    }

    companion object {
        internal val services = ConcurrentHashMap<String, RokuChannelService>()

        @JvmStatic
        fun discoveryFilter() = DiscoveryFilter("Roku Channel", "roku:ecp")

        /** The channel's app: its id on the Roku is the remote setting "roku_channel_id". */
        @JvmStatic
        fun channel() = DialLaunchParams().apply { id = RemoteConfig.getInstance()?.getString("roku_channel_id"); name = "Roku Channel" }

        /** Whether a reconnect may go on with this app running: it is the channel, or (unless channelOnly) the home screen. */
        fun mayReconnectWith(app: DialLaunchParams, channelOnly: Boolean): Boolean = app.id == channel().id || (!channelOnly && app.id == null)
    }

    /** /remote_playback/<service hash>: the channel's reports, a JSON body each. */
    class ReportServlet : HttpServlet() {
        override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
            val service = req.pathInfo?.split("/")?.getOrNull(1)?.let { services[it] }
            if (service == null) {
                resp.status = 404
                return
            }
            service.onReport(JSONObject(req.reader.readText().ifBlank { "{}" }))
            resp.status = 200
        }

        companion object {
            /** The address the channel calls back, to which the service's hash is added. */
            @JvmStatic
            fun callbackBaseUrl(): String = ServerInfo.localUrl() + "remote_playback/"
        }
    }
}
