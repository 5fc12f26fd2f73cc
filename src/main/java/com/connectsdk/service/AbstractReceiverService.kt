/*
 * Implements a media-player, media-control and volume service for a receiver that talks to the app
 * through ReceiverServlet: commands are queued with ReceiverServlet.addCommand, and replies come
 * back through the deviceListener callbacks. A request that expects an answer registers a one-shot
 * pending entry under a name. The matching callback drains those entries and also notifies every
 * long-lived subscription with the same name. The connection starts when connect() installs
 * deviceListener and the first poll passes isPollAllowed, which records the session ID and asks
 * for device info; feature flags from that reply then change rotate and subtitle-line support.
 * Every disconnect goes through onDisconnectInternal, which unhooks the listener, clears the
 * session and then posts a check that also disconnects other ready services on the same device;
 * this covers reported, forced and removal cases, and a missed poll that no play-state reply
 * answers within 20 seconds.
 */
package com.connectsdk.service

import android.text.TextUtils
import android.util.Log
import androidx.annotation.UiThread
import com.connectsdk.service.config.ServiceConfig
import com.google.gson.JsonObject
import java.util.Collections
import java.util.Locale
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ActivityUtils
import unnamed.AppUtils
import unnamed.ArrayUtils
import unnamed.Capability
import unnamed.ColorUtils
import unnamed.CommandSubscription
import unnamed.ConnectableDevice
import unnamed.CookieUtils
import unnamed.DataSource
import unnamed.DialLaunchResult
import unnamed.MediaControl
import unnamed.MediaInfo
import unnamed.MediaPlayer
import unnamed.MiscCapability
import unnamed.PosterImage
import unnamed.ReceiverServlet
import unnamed.ReceiverServlet.RemoteCommand
import unnamed.ResponseHelper
import unnamed.ResponseListener
import unnamed.ServiceDescription
import unnamed.ServiceError
import unnamed.ServiceSubscription
import unnamed.SubtitleInfo
import unnamed.SubtitleTrack
import unnamed.TemplateUtils
import unnamed.VolumeControl

/**
 * The three capability priorities default to HIGH and are the values getCapabilitySupport hands
 * out. Subclasses may override them. Pairing is never offered, and the service counts as
 * connectable.
 */
abstract class AbstractReceiverService(serviceDescription: ServiceDescription?, config: ServiceConfig?) : DeviceService(serviceDescription, config), MediaPlayer, MediaControl, VolumeControl {

    // == FIELDS
    var rawFeatures: String? = null
        /**
         * Holds the raw device-info string last handed to parseFeatures, including null; only this
         * class can change it.
         */
        private set
    /**
     * Client ID of the poller that opened the current connection. It is set in isPollAllowed and
     * cleared in onDisconnectInternal, and while it is null verifyClientId accepts any client.
     */
    private var sessionId: String? = null
    /**
     * One-shot requests waiting for a receiver reply, each keyed by a name; drainListenersFor
     * removes them when the matching event arrives. A copy-on-write list lets the playMedia
     * coroutine add entries while the UI thread iterates.
     */
    private var pendingRequests: MutableList<CommandSubscription<*>> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * Long-lived listeners keyed by the same names as pending requests; every matching event
     * notifies them, and they stay until unsubscribe removes them.
     */
    val subscriptions: MutableList<CommandSubscription<*>> = Collections.synchronizedList(mutableListOf<CommandSubscription<*>>())
    /**
     * Last rate passed to setPlaybackRate, starting at 1.0; it is never read back from the
     * receiver.
     */
    private var playbackRate = 1.0f
    /**
     * Starts true and becomes false once the device features contain "norotate"; nothing in this
     * class sets it back.
     */
    private var rotateSupported = true
    /**
     * Starts false and becomes true once the device features contain "subtitleline"; nothing here
     * resets it.
     */
    private var subtitleLineSupported = false

    /**
     * Receives ReceiverServlet callbacks once connect() registers it. Callbacks that deliver
     * results move their work onto the UI thread, where drainListenersFor is meant to run, while
     * the poll and client-ID checks answer directly on the calling thread.
     */
    private val deviceListener: ReceiverServlet.RemoteCommandListener = object : ReceiverServlet.RemoteCommandListener {
        // Answers both one-shot getMediaInfo requests and getMedia subscriptions with the same
        // MediaInfo, which may be null.
        override fun onMediaLoad(mediaInfo: MediaInfo?) {
            ActivityUtils.runOnUiThread {
                val listeners: MutableList<MediaPlayer.MediaInfoListener> = drainListenersFor("getMedia")
                // Subscribers are only read here, never removed, so they hear every later media
                // load too.
                if (subscriptions.size > 0) {
                    for (subscription: CommandSubscription<*> in subscriptions) {
                        if (subscription.name.equals("getMedia", true)) {
                            val limit = subscription.listeners.size
                            for (i in 0 until limit) {
                                listeners.add(subscription.listeners[i] as MediaPlayer.MediaInfoListener)
                            }
                        }
                    }
                }
                for (callback: MediaPlayer.MediaInfoListener in listeners) {
                    ResponseHelper.success(callback, mediaInfo)
                }
            }
        }

        // The connected check makes repeated disconnect events after the first one do nothing.
        override fun onDisconnected() {
            ActivityUtils.runOnUiThread {
                if (connected) {
                    Log.w(TAG, "Got disconnected event")
                    onDisconnectInternal(false)
                }
            }
        }

        // A play event is taken as the reply to loadMedia: each pending load listener gets a
        // LaunchSession wrapping a Media-type DialLaunchResult for this service, and subscribers
        // are not involved.
        override fun onPlaying() {

            ActivityUtils.runOnUiThread {
                // Get the PlayMedia callbacks for this
                val listeners: MutableList<MediaPlayer.MediaLoadListener> = drainListenersFor("loadMedia")
                if (listeners.isNotEmpty()) {
                    val launchSession = DialLaunchResult()
                    launchSession.service = this@AbstractReceiverService
                    launchSession.type = DialLaunchResult.Type.Media
                    for (callback: MediaPlayer.MediaLoadListener in listeners) {
                        ResponseHelper.success(callback, MediaPlayer.LaunchSession(launchSession, this@AbstractReceiverService))
                    }
                }
            }
        }

        // Also completes getPlayState probes, since those are queued under "PlayState" even though
        // the command sent is getMedia; this is how a DisconnectListener hears back and cancels
        // its timer.
        override fun onPlayState(state: MediaControl.PlayState) {

            ActivityUtils.runOnUiThread {
                val listeners: MutableList<MediaControl.PlayStateListener> = drainListenersFor("PlayState")
                if (subscriptions.size > 0) {
                    for (subscription: CommandSubscription<*> in subscriptions) {
                        if (subscription.name.equals("PlayState", ignoreCase = true)) {
                            val limit = subscription.listeners.size
                            for (i in 0 until limit) {
                                listeners.add(subscription.listeners[i] as MediaControl.PlayStateListener)
                            }
                        }
                    }
                }
                for (callback: MediaControl.PlayStateListener in listeners) {
                    ResponseHelper.success(callback, state)
                }
            }
        }

        // One event carries both values: the position goes to "positionGet" entries, and the
        // duration goes to "durationGet" entries, which getDuration registers while sending a
        // positionGet command. For position 30000 and duration 120000, a pending getPosition gets
        // 30000 and a pending getDuration gets 120000.
        override fun onPosition(position: Long, duration: Long) {
            ActivityUtils.runOnUiThread {
                val listeners: MutableList<MediaControl.PositionListener> = drainListenersFor("positionGet")
                if (subscriptions.size > 0) {
                    for (subscription: CommandSubscription<*> in subscriptions) {
                        if (subscription.name.equals("positionGet", ignoreCase = true)) {
                            val limit = subscription.listeners.size
                            for (i in 0 until limit) {
                                listeners.add(subscription.listeners[i] as MediaControl.PositionListener)
                            }
                        }
                    }
                }
                for (callback: MediaControl.PositionListener in listeners) {
                    ResponseHelper.success(callback, position)
                }
                // Drained after the position listeners, so both kinds of pending request are
                // cleared by the same event.
                val durationListeners: MutableList<MediaControl.DurationListener> = drainListenersFor("durationGet")
                if (subscriptions.size > 0) {
                    for (subscription: CommandSubscription<*> in subscriptions) {
                        if (subscription.name.equals("durationGet", ignoreCase = true)) {
                            val limit = subscription.listeners.size
                            for (i in 0 until limit) {
                                durationListeners.add(subscription.listeners[i] as MediaControl.DurationListener)
                            }
                        }
                    }
                }
                for (callback: MediaControl.DurationListener in durationListeners) {
                    ResponseHelper.success(callback, duration)
                }
            }
        }

        // Only pending loadMedia requests receive the error, built from code, message and payload;
        // other pending requests and subscriptions are left as they are.
        override fun onError(code: Int, payload: String, message: String) {

            ActivityUtils.runOnUiThread {

                // Get the PlayMedia callbacks for this
                val listeners: MutableList<MediaPlayer.MediaLoadListener> = drainListenersFor("loadMedia")
                if (listeners.isNotEmpty()) {
                    for (callback: MediaPlayer.MediaLoadListener in listeners) {
                        ResponseHelper.error(callback, ServiceError(code, message, payload))
                    }
                }
            }
        }

        // Carries the receiver's volume report, narrowed to Float, to getVolume requests (queued
        // under "volume") and to volume subscribers; for example, 0.25 arrives as 0.25f.
        override fun setVolume(volume: Double) {

            ActivityUtils.runOnUiThread {
                val listeners: MutableList<VolumeControl.VolumeListener> = drainListenersFor("volume")
                if (subscriptions.size > 0) {
                    for (subscription: CommandSubscription<*> in subscriptions) {
                        if (subscription.name.equals("volume", ignoreCase = true)) {
                            val limit = subscription.listeners.size
                            for (i in 0 until limit) {
                                listeners.add(subscription.listeners[i] as VolumeControl.VolumeListener)
                            }
                        }
                    }
                }
                for (callback: VolumeControl.VolumeListener in listeners) {
                    ResponseHelper.success(callback, volume.toFloat())
                }
            }
        }

        // The failure is logged and passed to the listener as onDisconnected; connected and
        // sessionId are left unchanged.
        override fun onFullscreen(code: Int, message: String) {
            ActivityUtils.runOnUiThread {
                Log.w(TAG, "Fullscreen might have failed $code : $message")
                if (listener != null) {
                    listener!!.onDisconnected(this@AbstractReceiverService)
                }
            }
        }

        // Parsing is posted to the UI thread, so the empty JSON returned here carries no data, and
        // rawFeatures and the feature flags change only after this returns.
        override fun getDeviceInfo(info: String?): JSONObject {

            ActivityUtils.runOnUiThread { parseFeatures(info) }
            return AppUtils.emptyJson()
        }

        // Logged, then reported to the listener as onReady whatever the code is.
        override fun onAutoplay(code: Int, message: String) {
            ActivityUtils.runOnUiThread {
                Log.w(TAG, "Autoplay might have failed $code : $message")
                if (listener != null) {
                    listener!!.onReady(this@AbstractReceiverService)
                }
            }
        }

        override fun onPollTimeout() {
            // See if we are really disconnected
            ActivityUtils.runOnUiThread {
                Log.w(TAG, "Call was missed, disconnect after check")

                // Disconnect after 20 seconds unless a play state comes back
                val timer = Timer()
                // java.util.Timer runs its task on its own background thread, so a timed
                // disconnect calls onDisconnectInternal from there rather than from the UI thread.
                timer.schedule(DisconnectTimerTask(this@AbstractReceiverService), 20000L)
                // getPlayState queues this listener under "PlayState", so onPlayState is the
                // callback that drains it and lets it cancel the timer.
                getPlayState(DisconnectListener(timer, this@AbstractReceiverService))
            }
        }

        // Decides whether a poll from clientId may proceed. The first poll while disconnected
        // wins: its ID becomes sessionId, the connection is reported, queued commands are cleared
        // and device info is requested. Later polls pass only with the same ID, or when both IDs
        // are null; for example, with sessionId "a", a poll from "b" gets false.
        override fun isPollAllowed(clientId: String?): Boolean {
            if (!connected) {
                Log.i(TAG, "Not connected, setting to connected $clientId")
                sessionId = clientId
                connected = true
                // Clearing here, before requestDeviceInfo, drops leftovers from an earlier session
                // while still queuing the getDeviceInfo command for this one.
                ReceiverServlet.clearCommands()
                reportConnected(connected)
                requestDeviceInfo()
                return true
            } else if (connected && (clientId == null && sessionId == null || clientId == sessionId)) {
                Log.i(TAG, "Already connected to $clientId")
                return true
            } else {
                Log.w(TAG, "Returning false on connect for $clientId")
                return false
            }
        }

        // Logged and reported to the listener as onConnectionLost; the connection state here is
        // not changed.
        override fun onSubtitleLoad(code: Int, message: String) {
            ActivityUtils.runOnUiThread {
                Log.w(TAG, "onSubtitleLoadFailed might have failed $code : $message")
                if (listener != null) {
                    listener!!.onConnectionLost(this@AbstractReceiverService)
                }
            }
        }

        // Unlike isPollAllowed, this accepts any ID, including null, while no session is recorded,
        // and otherwise needs an exact match.
        override fun verifyClientId(clientId: String?): Boolean {
            var validId = false;
            if (sessionId == null) {
                validId = true;
            } else if (sessionId.equals(clientId)) {
                validId = true;
            }
            return validId;
        }

        override fun isConnected(): Boolean {
            // Both conditions are required, so a connection opened by a poll with a null client ID
            // counts as not connected here.
            return this@AbstractReceiverService.connected && sessionId != null
        }

    }

    // == INTERFACE: Commands
    override fun getCapabilitySupport(clazz: Class<out Capability>): Capability.Priority {
        // Only the three implemented capabilities get a priority, taken from the overridable
        // getters; any other class, MiscCapability included, is NOT_SUPPORTED.
        if (clazz == MediaPlayer::class.java) {
            return getMediaPlayerPriority()
        } else if (clazz == MediaControl::class.java) {
            return getMediaControlPriority()
        } else if (clazz == VolumeControl::class.java) {
            return volumePriority
        }
        if (clazz == MiscCapability::class.java) {
            return Capability.Priority.NOT_SUPPORTED
        }
        return Capability.Priority.NOT_SUPPORTED
    }

    /**
     * Wraps a single listener in a CommandSubscription named after the expected reply and queues
     * it as one-shot; drainListenersFor later matches the name case-insensitively.
     */
    private fun <T> addPendingRequest(listener: T, name: String?): CommandSubscription<T> {
        val subscription = CommandSubscription<T>(this, name, null, null)
        subscription.addListener(listener)
        addPending(subscription)
        return subscription
    }

    private fun addPending(subscription: CommandSubscription<*>): CommandSubscription<*> {
        pendingRequests.add(subscription)
        return subscription
    }

    private fun addSubscription(subscription: CommandSubscription<*>): CommandSubscription<*> {
        subscriptions.add(subscription)
        return subscription
    }

    /**
     * Open so subclasses can change the volume priority returned by getCapabilitySupport.
     */
    open val volumePriority: Capability.Priority
        get() = Capability.Priority.HIGH

    override fun getMediaPlayerPriority(): Capability.Priority {
        return Capability.Priority.HIGH
    }

    override fun getMediaControlPriority(): Capability.Priority {
        return Capability.Priority.HIGH
    }

    // == Capabilities and Support
    override fun updateCapabilitiesList() {

        // Nothing here depends on the parsed feature flags, so the advertised list is the same
        // before and after device info arrives.
        val caps: MutableList<String?> = ArrayList<String?>()
        Collections.addAll<String?>(caps, *MediaPlayer.CAPABILITIES)
        caps.add("MediaPlayer.Subtitle.WebVTT")
        Collections.addAll<String?>(caps, *VolumeControl.CAPABILITIES)
        caps.add("MediaPlayer.Play.VideoAtPosition")
        caps.add("MediaControl.Play")
        caps.add("MediaControl.Pause")
        caps.add("MediaControl.Stop")
        caps.add("MediaControl.Duration")
        caps.add("MediaControl.Seek")
        caps.add("MediaControl.Position")
        caps.add("MediaControl.PlayState")
        caps.add("MediaControl.PlayState.Subscribe")
        caps.add("MediaControl.Duration.Subscribe")
        caps.add("MediaControl.Position.Subscribe")
        caps.add("WebAppLauncher.Launch")
        caps.add("WebAppLauncher.Connect")
        caps.add("WebAppLauncher.Disconnect")
        caps.add("WebAppLauncher.Join")
        caps.add("WebAppLauncher.Close")
        updateCapabilities(caps)
    }

    override fun isPairingSupported(): Boolean = false

    override fun isConnectable(): Boolean {
        return true
    }

    /**
     * Readiness follows only the connected flag set in isPollAllowed and cleared in
     * onDisconnectInternal; sessionId plays no part, unlike deviceListener.isConnected.
     */
    override fun isReady(): Boolean {
        return connected
    }

    // == DisplayMedia

    /**
     * @inheritDoc
     */
    override fun isPlayMediaSupported(): Boolean = true

    override fun displayMedia(media: MediaInfo, isLooping: Boolean, listener: MediaPlayer.MediaLoadListener) {
        // Shows media from position 0 with -1 given as duration, through the same path as
        // playMedia.
        playMedia(media, 0L, -1L, isLooping, listener)
    }

    /**
     * @inheritDoc
     */
    override fun getMediaInfo(mediaInfo: MediaInfo?, listener: MediaPlayer.MediaInfoListener) {
        // The reply comes back through onMediaLoad, which drains this request under "getMedia" and
        // passes the receiver's MediaInfo.
        sendCommand(RemoteCommand("getMedia"), listener)
    }

    override fun subscribeMediaInfo(listener: MediaPlayer.MediaInfoListener): ServiceSubscription<MediaPlayer.MediaInfoListener> {
        // Named "getMedia" so onMediaLoad also feeds this subscriber; it keeps receiving until
        // unsubscribe.
        val subscription: CommandSubscription<MediaPlayer.MediaInfoListener> = CommandSubscription<MediaPlayer.MediaInfoListener>(this, "getMedia", null, null)
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }

    /**
     * @inheritDoc
     */
    override fun getPlaylist(listener: ResponseListener<Any?>) {
        // Playlists are not available here: the listener immediately gets an unknown error, and
        // nothing is sent.
        ResponseHelper.error(listener, ServiceError.unknown())
    }

    // Media Control
    override fun play(listener: ResponseListener<Any?>) {
        // Success is reported as soon as the command is queued, not when the receiver plays; see
        // sendCommandWithListener.
        sendCommandWithListener(RemoteCommand("play"), listener)
    }

    override fun playMedia(mInfo: MediaInfo, position: Long, duration: Long, shouldLoop: Boolean, listener: MediaPlayer.MediaLoadListener) {
        var poster: String? = null
        // Only the first element of tracks is used as the poster; an empty or null list leaves
        // poster null, which playMediaInternal then omits.
        val images = mInfo.tracks
        if (images != null && images.isNotEmpty()) {
            val image: PosterImage = images.get(0)
            poster = image.url
        }
        playMediaInternal(mInfo.url, position, mInfo.mimeType, mInfo.type, mInfo.title, mInfo.description, poster, shouldLoop, mInfo.subtitle, listener, mInfo.dataSource, mInfo.live, mInfo.userAgent, mInfo.headers)
    }

    fun playMediaInternal(pUrl: String?, startAt: Long, pMimeType: String?, type: MediaInfo.MediaType, title: String?, desc: String?, poster: String?, isLooping: Boolean, subtitleInfo: SubtitleInfo?, listener: MediaPlayer.MediaLoadListener, source: DataSource?, isLive: Boolean, userAgent: String?, passedHeaders: Map<String, String>) {

        // Runs on a Default-dispatcher coroutine, so the readiness check and the queuing of
        // loadMedia happen after the caller has returned.
        CoroutineScope(Dispatchers.Default).launch {
            if (!isReady()) {
                // When the service is not ready, the load fails with code 1252 and the service
                // runs its disconnect path, including the posted check of other services.
                ResponseHelper.error(listener, ServiceError(1252, "Not connected", null))
                onDisconnectInternal(false)
                return@launch
            }
            var mimeType: String? = pMimeType

            // Be gentle with Dash, otherwise just force mp4 if we don't know/don't care
            if (mimeType != null) {
                // Only the lowercased copy is compared, and the sent value is replaced only for
                // video types. For example, "video/x-matroska" becomes "video/mp4",
                // "VIDEO/VND.MPEG.DASH.MPD" keeps its original spelling, and "audio/mpeg" or null
                // pass through unchanged.
                val lower = mimeType.lowercase(Locale.ENGLISH)
                if (lower.startsWith("video/")) {
                    if (lower != "video/vnd.mpeg.dash.mpd") {
                        mimeType = "video/mp4"
                    }
                }
            }
            val cp: RemoteCommand = RemoteCommand("loadMedia")
            // The media type's enum name is sent in lower case, so a constant named VIDEO goes out
            // as "video".
            var mediaName: String = type.name

            // Add media name lower case
            mediaName = mediaName.lowercase(Locale.ENGLISH)
            cp.putString("media", mediaName)
                .putString("url", pUrl)
                .putLong("position", startAt)
                .putString("mimeType", mimeType)
                .putBoolean("corsOn", isLive)
                .putString("corsServer", userAgent)
            // Gather headers following android api description
            val jsonHeaders: JsonObject = JsonObject()
            // Caller headers are copied first. A non-empty cookie string then replaces any
            // "Cookie" entry from them, since Gson's addProperty overwrites an existing key.
            for (key in passedHeaders.keys) {
                jsonHeaders.addProperty(key, passedHeaders[key])
            }
            // Pass along any cookies stored for the media URL
            val cookies: String? = if (pUrl != null) CookieUtils.getCookies(pUrl) else null
            if (!TextUtils.isEmpty(cookies)) {
                jsonHeaders.addProperty("Cookie", cookies)
            }
            // The headers object is sent only when it has at least one entry; the poster and
            // subtitle are likewise left out when empty.
            if (jsonHeaders.size() > 0) {
                cp.putObject("headers", jsonHeaders)
            }
            if (!TextUtils.isEmpty(poster)) {
                cp.putString("poster", poster)
            }
            if (subtitleInfo != null) {
                if (!TextUtils.isEmpty(subtitleInfo.url)) {
                    cp.putString("subtitle", subtitleInfo.url)
                }
            }

            // Registers the listener as pending under "loadMedia": onPlaying completes it with a
            // LaunchSession, and onError fails it.
            sendCommand(cp, listener)
        }
    }

    // == Volume Control
    /**
     * @inheritDoc
     */
    override fun isVolumeSupported(): Boolean = true

    /**
     * @inheritDoc
     */
    override fun getVolume(listener: VolumeControl.VolumeListener) {
        // Queued as volumeGet but waited for under "volume", the name that the receiver's
        // setVolume callback drains.
        sendCommandWithId(RemoteCommand("volumeGet"), listener, "volume")
    }

    /**
     * @inheritDoc
     */
    override fun setVolume(volume: Float, listener: ResponseListener<Any?>) {
        // The listener hears success once the command is queued; volume subscribers see the new
        // level only if the receiver reports it back.
        sendCommandWithListener(RemoteCommand("volumeSet").putFloat("volume", volume), listener)
    }

    /**
     * @inheritDoc
     */
    override fun getVolumeStatus(listener: ResponseListener<Any?>) {
        // Reports an unknown error at once without contacting the receiver.
        ResponseHelper.error(listener, ServiceError.unknown())
    }

    /**
     * @inheritDoc
     */
    override fun subscribeVolume(listener: VolumeControl.VolumeListener): ServiceSubscription<VolumeControl.VolumeListener> {
        val subscription: CommandSubscription<VolumeControl.VolumeListener> = CommandSubscription<VolumeControl.VolumeListener>(this, "volume", null, null)
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }

    /**
     * @inheritDoc
     */
    override fun unsubscribe(subscription: CommandSubscription<*>) {
        // Removes only long-lived subscriptions; one-shot pending requests are not affected.
        subscriptions.remove(subscription)
    }

    /**
     * @inheritDoc
     */
    override fun isSeekSupported(): Boolean = true

    /**
     * @inheritDoc
     */
    override fun seek(position: Long, listener: ResponseListener<Any?>) {
        // The position is sent as given, and success is reported once the command is queued.
        sendCommandWithListener(RemoteCommand("positionSet").putLong("position", position), listener)
    }

    /**
     * @inheritDoc
     */
    override fun isPositionSupported(): Boolean = true

    /**
     * @inheritDoc
     */
    override fun getPosition(listener: MediaControl.PositionListener) {
        // Completed by the next onPosition event, which also carries the duration.
        sendCommand(RemoteCommand("positionGet"), listener)
    }

    override fun subscribePosition(listener: MediaControl.PositionListener): ServiceSubscription<MediaControl.PositionListener> {
        // Named "positionGet" so each onPosition event reaches it.
        val subscription: CommandSubscription<MediaControl.PositionListener> = CommandSubscription<MediaControl.PositionListener>(this, "positionGet", null, null)
        subscription.addListener(listener)
        return addSubscription(subscription) as ServiceSubscription<MediaControl.PositionListener>
    }

    /**
     * @inheritDoc
     */
    override fun isDurationSupported(): Boolean = true

    /**
     * The pending entry is named "durationGet", which keeps onPosition from handing this listener
     * the position value.
     */
    override fun getDuration(listener: MediaControl.DurationListener) {
        // The duration arrives together with the position
        sendCommandWithId(RemoteCommand("positionGet"), listener, "durationGet")
    }

    override fun subscribeDuration(listener: MediaControl.DurationListener): ServiceSubscription<MediaControl.DurationListener> {
        // Named "durationGet" so onPosition hands it the duration from each event.
        val subscription: CommandSubscription<MediaControl.DurationListener> = CommandSubscription<MediaControl.DurationListener>(this, "durationGet", null, null)
        subscription.addListener(listener)
        return addSubscription(subscription) as ServiceSubscription<MediaControl.DurationListener>
    }

    /**
     * @inheritDoc
     */
    override fun isPlayStateSupported(): Boolean = true

    /**
     * @inheritDoc
     */
    override fun getPlayState(listener: MediaControl.PlayStateListener) {
        // Sends getMedia but waits under "PlayState", so an onPlayState event completes it;
        // onPollTimeout and disconnectFromRemovedService use this as a liveness probe.
        sendCommandWithId(RemoteCommand("getMedia"), listener, "PlayState")
    }

    /**
     * @inheritDoc
     */
    override fun subscribePlayState(listener: MediaControl.PlayStateListener): ServiceSubscription<MediaControl.PlayStateListener> {
        // Named "PlayState" so every onPlayState event reaches it until unsubscribe.
        val subscription: CommandSubscription<MediaControl.PlayStateListener> = CommandSubscription<MediaControl.PlayStateListener>(this, "PlayState", null, null)
        subscription.addListener(listener)
        return addSubscription(subscription) as ServiceSubscription<MediaControl.PlayStateListener>
    }

    /**
     * @inheritDoc
     */
    override fun stop(listener: ResponseListener<Any?>) {
        sendCommandWithListener(RemoteCommand("stop"), listener)
    }

    /**
     * @inheritDoc
     */
    override fun pause(listener: ResponseListener<Any?>) {
        sendCommandWithListener(RemoteCommand("pause"), listener)
    }

    override fun isMessageSupported(): Boolean = true

    override fun sendMessage(message: String, listener: ResponseListener<Any?>) {
        throw UnsupportedOperationException()
    }

    override fun subscribeMessages(messageReceivedListener: MediaPlayer.MessageReceivedListener): ServiceSubscription<MediaPlayer.MessageReceivedListener> {
        throw UnsupportedOperationException()
    }

    override fun getSubtitleSupported(): Boolean = true

    /**
     * Styling supported if list in features
     */
    override fun isSubtitleLineSupported(): Boolean {
            // Stays false until parseFeatures sees "subtitleline" in device info, so callers
            // asking before the first getDeviceInfo reply get false.
            return subtitleLineSupported
        }

    override fun setSubtitle(subtitlePath: String) {
        sendCommandWithListener(RemoteCommand("subtitlesSet").putString("url", subtitlePath), null)
    }

    override fun stopSubtitles() {
        sendCommandWithListener(RemoteCommand("subtitlesStop"), null)
    }

    override fun setSubtitleStyle(backgroundColor: Int, textColor: Int, textSize: Float, bold: Boolean, textEncoding: Int, textFontFamily: Int, edgeStyleIndex: Int, edgeColor: Int) {
        // Colors go out as hex strings from ColorUtils, and the background opacity comes from the
        // alpha of backgroundColor. Font and edge indices are mapped to names by fontFamilyName
        // and edgeStyleName.
        val command: RemoteCommand = RemoteCommand("subtitlesStyleSet").putString("backgroundColor", ColorUtils.toHex(backgroundColor))
            .putString("textColor", ColorUtils.toHex(textColor))
            .putString("edgeColor", ColorUtils.toHex(edgeColor))
            .putFloat("backgroundOpacity", opacityToFloat(backgroundColor))
            .putString("textFont", fontFamilyName(textFontFamily))
            .putFloat("textSize", textSize)
            .putString("textStyle", (if (bold) "bold" else "normal"))
            .putString("edgeStyle", edgeStyleName(edgeStyleIndex))
        sendCommandWithListener(command, null)
    }

    override fun getPlaybackRate(): Float {
        return playbackRate
    }

    /**
     * The local rate is updated right after queuing, without waiting for the receiver, so
     * getPlaybackRate returns the requested value, for example 1.5 after setPlaybackRate(1.5,
     * ...).
     */
    override fun setPlaybackRate(rate: Double, responseListener: ResponseListener<Any>) {
        sendCommandWithListener(RemoteCommand("speedSet").putDouble("speed", rate), responseListener)
        playbackRate = rate.toFloat()
    }

    override fun isRotateSupported(): Boolean = rotateSupported

    /**
     * @inheritDoc
     */
    override fun rotate(direction: Int) {
        // Any positive direction rotates counter-clockwise; zero and negative values rotate
        // clockwise.
        sendCommandWithListener(RemoteCommand(if (direction > 0) "rotateCCW" else "rotateCW"), null)
    }

    /** The zoom steps of the image remote (setZoom) are what this rate adjusts. */
    override fun canAdjustRate(): Boolean = true

    override fun setZoom(scale: Float) {
        sendCommandWithListener(RemoteCommand("zoom").putFloat("scale", scale), null)
    }

    override fun setAudioTrack(info: SubtitleTrack, currentMediaInfo: MediaInfo) {
        sendCommandWithListener(RemoteCommand("audioTrackSet").putString("track", info.track), null)
    }

    override fun setTextTrack(track: SubtitleTrack?, currentMediaInfo: MediaInfo?) {
        // Special case for null
        sendCommandWithListener(RemoteCommand("textTrackSet").putString("track", track?.track), null)
    }

    /**
     * Starts listening for receiver callbacks
     */
    override fun connect() {
        // Only installs the callback listener; connected stays false until the receiver's first
        // poll passes isPollAllowed.
        ReceiverServlet.setListener(deviceListener)
    }

    /**
     * Internal disconnect from service
     */
    override fun onDisconnectInternal(forced: Boolean) {

        // Only a forced disconnect tells the receiver, with reason "app"; the command is queued
        // before the listener is removed below.
        if (forced) {
            val cp: RemoteCommand = RemoteCommand("disconnect")
                .putString("reason", "app")
            sendCommand(cp, null)
        }
        ReceiverServlet.clearListener(deviceListener)
        // Clearing connected and sessionId lets the next poll start a fresh session through
        // isPollAllowed.
        connected = false
        sessionId = null
        postDisconnect()
    }

    private fun postDisconnect() {
        // The Exception is passed only so that the log shows the call stack that led to the
        // disconnect.
        Log.i(TAG, "postDisconnectMessage " + serviceDescription.describe(), Exception("Just for trace"))
        ResponseHelper.post(Runnable { this.disconnectAfterCheck() })
    }

    /**
     * Make sure to check other services that might have come on later than this
     */
    private fun disconnectAfterCheck() {
        // When the listener is the owning ConnectableDevice, every other ready service on it that
        // is not an AbstractReceiverService is disconnected too, without forcing. Receiver
        // services are skipped, so this one is not entered again.
        if (listener != null && listener is ConnectableDevice) {
            val dev: ConnectableDevice = listener as ConnectableDevice
            val services: MutableList<DeviceService> = dev.getServices()
            for (service: DeviceService in services) {
                if ((!(service is AbstractReceiverService)) && service.isReady()) {
                    service.onDisconnectInternal(false)
                }
            }
        }
        // The listener is then told of a failure with no error object, whether or not it is a
        // device.
        listener?.onFailure(this, null)
    }

    override fun disconnectFromRemovedService(serviceDescription: ServiceDescription, device: ConnectableDevice, force: Boolean) {
        // A forced removal disconnects at once. Otherwise a play-state probe decides: the service
        // disconnects only if the probe fails and keeps the connection if the receiver answers.
        if (force) {
            Log.w(TAG, "Force remove $serviceDescription")
            disconnectWithoutCheck(serviceDescription, device, false)
        } else {
            getPlayState(object : MediaControl.PlayStateListener {
                override fun onError(error: ServiceError?) {
                    Log.w(TAG, "Disconnecting ", error)
                    AppUtils.log("Got state an error, disconnecting$error")
                    disconnectWithoutCheck(serviceDescription, device, false)
                }

                override fun onSuccess(state: MediaControl.PlayState) {
                    AppUtils.log("Got state on service removed, ignoring disconnect $state")
                }
            })
        }
    }

    // Removes and returns the listeners of the pending requests with the given name
    @UiThread
    private fun <T> drainListenersFor(name: String): MutableList<T> {
        // Collects the listeners of every pending entry whose name matches case-insensitively and
        // removes those entries, so each one-shot request is answered at most once.
        val listeners: MutableList<T> = ArrayList<T>()
        if (pendingRequests.size > 0) {
            val drained: MutableList<CommandSubscription<*>> = ArrayList<CommandSubscription<*>>()
            // Iterating the copy-on-write list walks a snapshot, so entries added meanwhile by
            // other threads are kept for a later event.
            for (subscription: CommandSubscription<*> in pendingRequests) {
                if (subscription.name.equals(name, true)) {
                    val limit = subscription.listeners.size
                    for (i in 0 until limit) {
                        listeners.add(subscription.listeners[i] as T)
                        drained.add(subscription)
                    }
                }
            }
            pendingRequests.removeAll(drained)
        }
        return listeners
    }

    private fun opacityToFloat(color: Int): Float {
        // Divides the value from TemplateUtils.alpha by 255 as a float, so 255 gives 1.0 and 51
        // gives 0.2.
        return TemplateUtils.alpha(color).toFloat() / 255
    }

    private fun requestDeviceInfo() {
        // Queued without a listener; the reply arrives as getDeviceInfo on deviceListener, which
        // parses the features.
        sendCommand(RemoteCommand("getDeviceInfo"), null)
    }

    private fun sendCommand(command: RemoteCommand?, listener: ResponseListener<*>?) {
        sendCommandWithId(command, listener, null)
    }

    private fun sendCommandWithId(command: RemoteCommand?, listener: ResponseListener<*>?, id: String?) {
        if (listener != null) {
            // The pending name defaults to the command name, and id overrides it when the reply
            // arrives under a different name, as with volumeGet answered under "volume".
            var lid: String? = command!!.name
            if (id != null) {
                lid = id
            }
            // The listener is registered before the command is queued, so it is already waiting by
            // the time the receiver can pick the command up.
            addPendingRequest(listener, lid)
        }
        // The command is queued even when there is no listener; a null command throws here.
        ReceiverServlet.addCommand(command!!)
    }

    private fun sendCommandWithListener(command: RemoteCommand?, listener: ResponseListener<*>?) {
        // The command goes out with no pending entry, and the listener is told success with null
        // straight away, so receiver errors for these commands never reach it.
        sendCommand(command, null)
        if (listener != null) {
            ResponseHelper.success(listener, null)
        }
    }

    /**
     * Reads the feature flags that the receiver reports in its device info
     *
     * @param features
     */
    private fun parseFeatures(features: String?) {
        // rawFeatures is stored before parsing, even when it is null or not JSON.
        rawFeatures = features
        if (features != null) {
            // A string that is not a JSON object makes the org.json constructor throw
            // JSONException, after rawFeatures has already been set.
            val json: JSONObject = JSONObject(features)
            val array: JSONArray? = json.optJSONArray("features")
            if (ArrayUtils.isNonEmpty(array)) {
                val limit = array!!.length()
                for (i in 0 until limit) {
                    // Each entry is lowercased, so "SubtitleLine" and "NoRotate" match; for
                    // {"features":["SubtitleLine"]}, only subtitle-line support turns on. Unknown
                    // entries are ignored.
                    val check = array.optString(i).lowercase(Locale.ENGLISH)
                    if (check == "subtitleline") {
                        subtitleLineSupported = true
                    } else if (check == "norotate") {
                        rotateSupported = false
                    }
                }
            }
        }
    }

    private fun edgeStyleName(style: Int): String {
        // Index 1 maps to "outline", 2 to "shadow", and every other value, including 0 and
        // negatives, to "none".
        return when (style) {
            1 -> "outline"
            2 -> "shadow"
            else -> "none"
        }
    }

    private fun fontFamilyName(family: Int): String {
        // Indices 0, 4 and 5 map to "sans-serif", 1, 3 and 6 to "monospace", and every other
        // value, such as 2 or 7, to "serif".
        return when (family) {
            0, 4, 5 -> "sans-serif"
            3, 6, 1 -> "monospace"
            else -> "serif"
        }
    }

    companion object {
        /**
         * Log tag shared with DisconnectListener and DisconnectTimerTask.
         */
        val TAG: String = AbstractReceiverService::class.java.simpleName
    }
}
