/*
 * Drives a legacy Roku device by building query URLs and sending them as ServiceCommand requests.
 * Building the service starts an app-list fetch, and when that succeeds, RokuChannelService is
 * registered with the first SSDP discovery provider, which is also told about services derived
 * from this device. playMedia checks its input and hands off to buildAndSendMediaRequest, which
 * picks a query by media type, adds the local address and sends it under the "input" path.
 * stopMedia sends a fixed stop query. Most other control features either report an unsupported
 * error to the listener or throw UnsupportedOperationException.
 */
package com.connectsdk.service

import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.connectsdk.R
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.config.ServiceConfig
import java.util.Locale
import unnamed.ActivityUtils
import unnamed.AppUtils
import unnamed.Capability
import unnamed.CookieUtils
import unnamed.DialLaunchParams
import unnamed.DialLaunchResult
import unnamed.DialService
import unnamed.DiscoveryFilter
import unnamed.DiscoveryManager
import unnamed.M3u8Servlet
import unnamed.MediaControl
import unnamed.MediaInfo
import unnamed.MediaPlayer
import unnamed.MediaUtils
import unnamed.ResponseHelper
import unnamed.ResponseListener
import unnamed.ServiceCommand
import unnamed.ServiceDescription
import unnamed.ServiceError
import unnamed.ServiceSubscription
import unnamed.StreamUtils
import unnamed.SubtitleTrack
import unnamed.UrlEncoder
import unnamed.VolumeControl

class RokuService : RokuServiceBase {

    companion object {
        /**
         * Tag for every log line in this class, taken from the class's simple name.
         */
        private val TAG = RokuService::class.java.simpleName

        @JvmStatic
        fun discoveryFilter() = DiscoveryFilter("Roku Legacy", "roku:ecp")

        /**
         * Shows a long toast with the localized error_message text plus a fixed code suffix.
         * startChannelDiscovery calls it only through ActivityUtils.runOnUiThread, because Android
         * toasts are meant to be shown from the main thread.
         */
        private fun showErrorToast() {
            Toast.makeText(AppUtils.getApplication().context, StringBuilder().append(AppUtils.getApplication().context.getString(R.string.error_message)).append(" - 1004").toString(), Toast.LENGTH_LONG).show()
        }

        /**
         * Reports a disconnection as onFailure with a null error; the ?. call does nothing when no
         * listener is set.
         */
        private fun notifyDisconnected(service: RokuService) {
            service.listener?.onFailure(service, null)
        }

    }

    /**
     * The app-list fetch starts while the object is still being built. Channel discovery runs only
     * in onSuccess, and an error only logs a warning.
     */
    constructor(serviceDescription: ServiceDescription, config: ServiceConfig) : super(serviceDescription, config) {
        this.fetchApps(object: DialService.AppListListener {
            override fun onError(error : ServiceError) {
                Log.w(TAG, "Error getting app list")
            }

            override fun onSuccess(apps: List<DialLaunchParams>) {
                Log.i(TAG, ("Got app list $apps"))
                this@RokuService.startChannelDiscovery(serviceDescription)
                Log.w(TAG, "Roku channel not found")
            }
        })
    }

    /**
     * Turns one media item into a single query string and sends it. For example, type VIDEO with
     * MIME "video/MP4" and the proxy off lowers to "video/mp4", gives format "mp4" and sends
     * "15985?t=v&u=<encoded url>&videoName=<title or (null)>&videoFormat=mp4" plus the host
     * suffix.
     */
    private fun buildAndSendMediaRequest(mediaUrl : String,
                                         headers: Map<String, String>?,
                                         mediaContentType : String,
                                         type : MediaInfo.MediaType,
                                         title : String?,
                                         description : String?,
                                         thumbnailURL : String?,
                                         listener: MediaPlayer.MediaLoadListener) {
        // Kept in a local because inside the anonymous listener below, this refers to the listener
        // object rather than the service.
        val service = this
        // Starts as the given URL; only the video branch may replace it with a proxy path.
        var requestUrl = mediaUrl
        // The response body is ignored. Any success becomes a LaunchSession wrapping a
        // DialLaunchResult of type Media for this service.
        val responseListener = object: ResponseListener<Any> {
            override fun onError(error: ServiceError) {
                ResponseHelper.error(listener, error)
            }

            override fun onSuccess(response: Any) {
                val mediaLaunchObject = DialLaunchResult()
                mediaLaunchObject.service = service
                mediaLaunchObject.type = DialLaunchResult.Type.Media
                val mediaLaunchSession = MediaPlayer.LaunchSession(mediaLaunchObject, service)
                ResponseHelper.success(listener, mediaLaunchSession)
            }
        }

        // A null title stays null here, and later checks turn it into "(null)".
        val titleNormalized = if (title != null)
            UrlEncoder.normalize(title)
        else
            null

        // Lower-cased with Locale.ENGLISH so that the prefix checks below do not depend on the
        // device's locale rules.
        val lowerMediaContentType = mediaContentType.toLowerCase(Locale.ENGLISH)

        val typeStr : String

        // Images send only the URL with t=p and a crossfade option; title, description and
        // thumbnail are not used.
        if (type == MediaInfo.MediaType.IMAGE) {
            typeStr = StringBuilder().append("15985").append(String.format("?t=p&u=%s&tr=crossfade", UrlEncoder.encode(mediaUrl))).toString()
        } else if (type == MediaInfo.MediaType.AUDIO) {
            var formatStr = "mp4"
            // For playlist MIME types the format is "dash" or "hls", and the subtype is never
            // read.
            if (MediaUtils.isPlaylistMimeType(lowerMediaContentType)) {
                formatStr = if (MediaUtils.isDash(lowerMediaContentType)) "dash" else "hls"
            } else {
                val lowerAudioStr = lowerMediaContentType.toLowerCase(Locale.ENGLISH)
                // "video/mp2t" is left out, so its format stays "mp4", while "video/webm" becomes
                // "webm". A type matching no prefix also keeps "mp4".
                if (lowerAudioStr.startsWith("video/") && !lowerAudioStr.equals("video/mp2t", true)) {
                    formatStr = lowerAudioStr.replace("video/", "")
                } else if (lowerAudioStr.startsWith("image/")) {
                    formatStr = lowerAudioStr.replace("image/", "")
                } else if (lowerAudioStr.startsWith("audio/")) {
                    // Audio prefers the URL's extension, and the MIME subtype is only a fallback.
                    // For example, "audio/mpeg" with no extension on the URL gives "mpeg".
                    formatStr = StreamUtils.getExtension(mediaUrl)
                    if (TextUtils.isEmpty(formatStr)) {
                        formatStr = lowerAudioStr.replace("audio/", "")
                    }
                }
            }

            val titleStr = if (titleNormalized != null)
                UrlEncoder.normalize(titleNormalized)
            else
                null

            // Missing title, description or thumbnail are each sent as the literal "(null)". The
            // description goes into the artistname field, and the thumbnail into albumarturl.
            typeStr = StringBuilder().append("15985").append(String.format("?t=a&u=%s&songname=%s&artistname=%s&songformat=%s&albumarturl=%s",
                                                                           UrlEncoder.encode(mediaUrl),
                                             if (TextUtils.isEmpty(titleStr)) "(null)" else UrlEncoder.encode(titleStr), 
                                             if (TextUtils.isEmpty(description)) "(null)" else UrlEncoder.encode(description),
                                                                           UrlEncoder.encode(formatStr),
                                             if (!TextUtils.isEmpty(thumbnailURL)) UrlEncoder.encode(thumbnailURL) else "(null)")).toString()
        } else {
                // Handles VIDEO and any other non-image, non-audio type. Unlike the audio branch,
                // "video/mp2t" gives "mp2t", and audio types take their subtype directly without
                // looking at the URL.
                var formatStr = "mp4"
                if (MediaUtils.isPlaylistMimeType(lowerMediaContentType)) {
                    formatStr = if (!MediaUtils.isDash(lowerMediaContentType)) "hls" else "dash"
                } else {
                    val lowerVideoStr = lowerMediaContentType.toLowerCase(Locale.ENGLISH)
                    if (lowerVideoStr.startsWith("video/")) {
                        formatStr = lowerVideoStr.replace("video/", "")
                    } else if (lowerVideoStr.startsWith("image/")) {
                        formatStr = lowerVideoStr.replace("image/", "")
                    } else if (lowerVideoStr.startsWith("audio/")) {
                        formatStr = lowerVideoStr.replace("audio/", "")
                    }
                }

                // Route remote media through the local proxy when it is enabled
                if (!mediaUrl.startsWith(AppUtils.getApplication().toAbsoluteUrl("/")) && AppUtils.getApplication().useProxy) {
                    // Only the video branch swaps in the proxy path. Image and audio requests
                    // always send the original media URL, and a URL already under the local base
                    // URL is not wrapped again.
                    requestUrl = M3u8Servlet.generatePathForURL(mediaUrl, headers, true, formatStr)
                }
                // The u parameter carries requestUrl, so this branch may send a proxy path instead
                // of the media URL.
                typeStr = StringBuilder().append("15985").append(String.format("?t=v&u=%s&videoName=%s&videoFormat=%s"
                                                                               , UrlEncoder.encode(requestUrl),
                                                if (!TextUtils.isEmpty(titleNormalized)) UrlEncoder.encode(titleNormalized) else "(null)",
                                                                               UrlEncoder.encode(formatStr))).toString()
                
        }

        // Every play query ends with h set to this device's local address, followed by an encoded
        // colon and a fixed port, and then a=sta.
        val ipAddress = CookieUtils.getLocalAddress(true)
        val urlStr = StringBuilder().append(typeStr).append("&h=").append(ipAddress).append("%3A56976&a=sta").toString()

        // The finished query is passed to buildUrl under the "input" path.
        val url = service.buildUrl("input", urlStr)

        // The command has no payload, so success or failure reaches the caller's listener only
        // through responseListener.
        val rokuCmd = ServiceCommand(service, url, null, responseListener)
        rokuCmd.send()
    }

    /**
     * Reports unsupported through the listener instead of fetching anything.
     */
    override fun fetchMediaInfo(mediaInfo: MediaInfo?, listener: MediaPlayer.MediaInfoListener) {
        ResponseHelper.error(listener, ServiceError.unsupported())
    }

    /**
     * Throws instead of calling the listener, so a caller sees an exception rather than an error
     * callback.
     */
    override fun setVolume(volume: Double, responseListener: ResponseListener<Any>) {
        throw UnsupportedOperationException()
    }

    /**
     * Always false here, even though connect reports success.
     */
    override fun isConnectable(): Boolean {
        return false
    }

    override fun isPlayable(): Boolean {
        return false
    }

    override fun isLive(): Boolean {
        return false
    }

    /**
     * Throws, which matches supportsSubtitles returning false.
     */
    override fun setSubtitle(subtitlePath: String) {
        throw UnsupportedOperationException()
    }

    override fun supportsSubtitles(): Boolean {
        return false
    }

    override fun supportsDuration(): Boolean {
        return false
    }

    /**
     * shouldLoop is ignored. The first track's URL is passed on as the thumbnail, and only the
     * audio query uses it.
     */
    override fun playMedia(mediaInfo: MediaInfo, shouldLoop: Boolean, listener: MediaPlayer.MediaLoadListener) {
        val mediaUrl = mediaInfo.url
        val mediaContentType = mediaInfo.mimeType
        val title = mediaInfo.title
        val description = mediaInfo.description
        val tracks = mediaInfo.tracks
        val thumbnailURL = if (tracks != null && tracks.isNotEmpty()) tracks[0].url else null

        // When the URL or the MIME type is null, no request is sent and the listener gets an
        // error.
        if (mediaUrl != null && mediaContentType != null) {
            buildAndSendMediaRequest(mediaUrl, mediaInfo.headers, mediaContentType, mediaInfo.type,
                                     title, description, thumbnailURL, listener)
        } else {
            ResponseHelper.error(listener, ServiceError.unknown())
        }
    }

    override fun supportsPlaylist(): Boolean {
        return false
    }

    override fun sendMessage(message: String, listener: ResponseListener<Any>) {
        throw UnsupportedOperationException()
    }

    override fun supportsPause(): Boolean {
        return false
    }

    /**
     * Only playMedia sends media; this path, with its position and autoPlay, always fails as
     * unsupported.
     */
    override fun loadMedia(mediaInfo: MediaInfo, position: Long, duration: Long, autoPlay: Boolean, listener: MediaPlayer.MediaLoadListener) {
        ResponseHelper.error(listener, ServiceError.unsupported())
    }

    override fun subscribePlayState(listener: MediaControl.PlayStateListener): ServiceSubscription<MediaControl.PlayStateListener> {
        throw UnsupportedOperationException()
    }

    /**
     * Throws rather than closing anything.
     */
    override fun close() {
        throw UnsupportedOperationException()
    }

    /**
     * Reports unsupported at once and returns null, so no subscription exists to cancel.
     */
    override fun getMediaPosition(listener: MediaPlayer.MediaInfoListener): ServiceSubscription<MediaPlayer.MediaInfoListener>? {
        listener.onError(ServiceError.unsupported())
        return null
    }

    override fun isReady2(): Boolean {
        return false
    }

    override fun setDisplayOptions(textColor: Int, backgroundColor: Int, textSize: Float, bold: Boolean, edgeType: Int, edgeColor: Int, windowColor: Int, typeface: Int) {
        throw UnsupportedOperationException()
    }

    /**
     * No network handshake takes place; the service reports itself connected immediately.
     */
    override fun connect() {
        reportConnected(true)
    }

    override fun supportsMute(): Boolean {
        return false
    }

    /**
     * force is ignored. connected is cleared right away, while the listener's failure callback is
     * posted through ResponseHelper.post to run later.
     */
    override fun onDisconnectInternal(force: Boolean) {
        connected = false
        ResponseHelper.post {
            notifyDisconnected(this)
        }
    }

    override fun stopMedia(listener: ResponseListener<Any>) {
        // Uses the same fixed query whatever type of media was started, including images and
        // audio.
        val url = buildUrl("input", "15985?t=v&a=sto")
        val cmd = ServiceCommand(this, url, null, listener)
        cmd.send()
    }

    /** The session's stop is the channel's stop. */
    override fun stop(listener: ResponseListener<Any>) = stopMedia(listener)

    /**
     * Empty: media updates are accepted and dropped.
     */
    override fun onMediaUpdate(subtitle: SubtitleTrack?, mediaInfo: MediaInfo?) {
    }

    /**
     * Returns null after the error, so callers must handle having no subscription.
     */
    override fun subscribeDuration(listener: MediaControl.DurationListener): ServiceSubscription<MediaControl.DurationListener>? {
        ResponseHelper.error(listener, ServiceError.unsupported())
        return null
    }

    override fun subscribePosition(listener: MediaControl.PositionListener): ServiceSubscription<MediaControl.PositionListener>? {
        ResponseHelper.error(listener, ServiceError.unsupported())
        return null
    }

    override fun setSpeed(speed: Float) {
        throw UnsupportedOperationException()
    }

    /**
     * Must stay equal to the name in discoveryFilter so both refer to the same service type.
     */
    override fun getServiceName(): String { return "Roku Legacy" }

    override fun unsubscribeDuration(listener: MediaControl.DurationListener): ServiceSubscription<MediaControl.DurationListener>? {
        ResponseHelper.error(listener, ServiceError.unsupported())
        return null
    }

    /**
     * Registers RokuChannelService with the first SSDP provider only, because the loop breaks
     * after it. providerFound records whether any SSDP provider was found.
     */
    protected fun startChannelDiscovery(serviceDescription : ServiceDescription) {
        // Used only in the closing log line and does not change control flow.
        var providerFound = false
        val discoveryManager = DiscoveryManager.getInstance()
        discoveryManager.providers.let {
            for (discoveryProvider in it) {
                if (discoveryProvider is SSDPDiscoveryProvider) {
                    try {
                        // If registration throws, the error is logged, reported and shown as a
                        // toast, but the code still goes on to report derived services and mark
                        // the provider as found.
                        discoveryManager.registerDeviceService(RokuChannelService::class.java, SSDPDiscoveryProvider::class.java)
                    } catch (userDiscoveryException: DiscoveryManager.DiscoveryException) {
                        Log.w(TAG, userDiscoveryException)
                        AppUtils.reportException(userDiscoveryException)
                        ActivityUtils.runOnUiThread(Runnable {
                            RokuService.showErrorToast()
                        })
                    }
                    // Passes this device's address, port, friendly name and model name so that the
                    // provider can report the services derived from it.
                    discoveryProvider.reportDerivedServices(serviceDescription.ipAddress, serviceDescription.port,
                                                         serviceDescription.friendlyName, serviceDescription.modelName)
                    providerFound = true
                    break
                }
            }
        }

        Log.w(TAG, "RocuChannelService: added channel $providerFound")
    }

    override fun subscribeVolumeChange(listener: VolumeControl.VolumeListener) {
        ResponseHelper.error(listener, ServiceError.unsupported())
    }

    /**
     * Returns a drawable resource id as the priority value.
     */
    override fun getPriority(): Int {
        return R.drawable.ic_roku
    }

    override fun subscribeMessages(messageReceivedListener: MediaPlayer.MessageReceivedListener): ServiceSubscription<MediaPlayer.MessageReceivedListener>? {
        throw UnsupportedOperationException()
    }

    override fun isSessionActive(): Boolean {
        return false
    }

    /**
     * This method and getCommandPriority both return HIGH.
     */
    override fun getPriority2(): Capability.Priority {
        return Capability.Priority.HIGH
    }

    override fun getCommandPriority(): Capability.Priority {
        return Capability.Priority.HIGH
    }

    override fun seek(position: Long, listener: ResponseListener<Any>) {
        ResponseHelper.error(listener, ServiceError.unsupported())
    }

    /**
     * Throws instead of returning a subscription, the same as subscribeMessages and
     * subscribePlayState.
     */
    override fun subscribeMute(listener: ResponseListener<Boolean>): ServiceSubscription<ResponseListener<Boolean>> {
        throw UnsupportedOperationException()
    }

    override fun isSeekable(): Boolean {
        return false
    }

    override fun supportsSessionMode(): Boolean {
        return false
    }

    override fun setVolumeLevel(level: Int) {
        throw UnsupportedOperationException()
    }

    /**
     * Empty: changes to the current media info are ignored.
     */
    override fun onMediaInfoChanged(info: SubtitleTrack, currentMediaInfo: MediaInfo) {
    }

    /**
     * Always false; no power control is offered.
     */
    override fun supportsPowerControl(): Boolean {
        return false
    }
}
