/*
 * Serves the HTTP endpoint a receiver talks to. It takes the command name from the request path
 * and reads the whole body, then either answers at once (HEAD, OPTIONS, debug.js, log) or hands
 * the request to the registered listener once that listener accepts the Client-Id header. Outgoing
 * commands wait in a shared queue filled by addCommand; a longPoll request takes one out, or
 * returns a ping after 30 seconds. After each poll, while the listener reports a connection, a
 * 15-second timer is armed, and it calls onPollTimeout unless another longPoll or a disconnect
 * cancels it first. The queue, the weakly held listener and the debug settings live in the
 * companion and are shared by all instances, while the timer belongs to each servlet instance.
 */
package unnamed

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class ReceiverServlet : HttpServlet() {
    /**
     * Null when no timeout is pending. schedulePollTimeout replaces it and cancelPollTimer clears
     * it, both under the instance lock.
     */
    private var pollTimer: Timer? = null

    /**
     * The JSON starts as {"cmd": name}, and each put returns this so calls can chain. For example
     * RemoteCommand("x").putLong("t", 5) serializes to {"cmd":"x","t":5}. A put with key "cmd"
     * replaces the command field in the JSON but not name.
     */
    class RemoteCommand(command: String) {
        val name: String = command
        val json: JsonObject = JsonObject()
        init {
            json.addProperty("cmd", command)
        }

        fun putDouble(key: String?, value: Double): RemoteCommand {
            json.addProperty(key, value)
            return this
        }
        fun putFloat(key: String?, value: Float): RemoteCommand {
            json.addProperty(key, value)
            return this
        }
        fun putLong(key: String?, value: Long): RemoteCommand {
            json.addProperty(key, value)
            return this
        }
        fun putObject(key: String?, value: JsonObject?): RemoteCommand {
            json.add(key, value)
            return this
        }

        fun putString(key: String?, value: String?): RemoteCommand {
            json.addProperty(key, value)
            return this
        }

        fun putBoolean(key: String?, value: Boolean): RemoteCommand {
            json.addProperty(key, value)
            return this
        }

        /**
         * Two commands match when their names and serialized JSON text are equal. addCommand
         * relies on this through contains to drop duplicates. Gson keeps keys in insertion order,
         * so the same keys added in a different order give unequal text.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RemoteCommand) return false
            if (name != other.name) return false
            return if (toJsonString() != null) {
                toJsonString() == other.toJsonString()
            } else other.toJsonString() == null
        }

        /**
         * Built from the same name and JSON text as equals, so the two stay consistent.
         */
        override fun hashCode(): Int {
            return 31 * name.hashCode() + toJsonString().hashCode()
        }

        /**
         * Serializes the current state on every call, so a put made after a command is queued
         * changes how that queued command compares and hashes.
         */
        fun toJsonString(): String {
            return Gson().toJson(json)
        }
    }

    /**
     *  Interface to listen for status changes from the receiver
     */
    interface RemoteCommandListener {
        /**
         * Called from processState for the "playing" state, just before onPlayState(Playing).
         */
        fun onPlaying()

        /**
         * Called when the receiver has not polled again in time
         */
        fun onPollTimeout()

        /**
         * Receives the Client-Id header of a longPoll request; false makes the poll answer 409.
         */
        fun isPollAllowed(command: String?): Boolean
        fun onError(code: Int, type: String, message: String)
        /**
         * processDeviceInfo passes the raw request body here. The returned JSON text becomes the
         * body of the deviceInfo reply.
         */
        fun getDeviceInfo(packageName: String?): JSONObject
        /**
         * Checked after every long poll; only true arms the next 15-second poll timeout.
         */
        fun isConnected(): Boolean
        fun onAutoplay(code: Int, message: String)
        fun onDisconnected()
        fun onFullscreen(code: Int, message: String)
        fun onMediaLoad(mediaInfo: MediaInfo?)
        fun onPlayState(playState: MediaControl.PlayState)
        fun onPosition(position: Long, duration: Long)
        fun onSubtitleLoad(code: Int, message: String)
        fun setVolume(volume: Double)
        /**
         * Gates every command except HEAD, OPTIONS, debug.js and log. Gets null when the request
         * has no Client-Id header.
         */
        fun verifyClientId(clientId: String?): Boolean
    }

    /**
     * Runs on the Timer's own thread, not a request thread. processLongPoll has already
     * dereferenced the listener before scheduling this task.
     */
    private class PollTimeoutTask constructor(
            private val listener: RemoteCommandListener?
    ) : TimerTask() {
        override fun run() {
            listener!!.onPollTimeout()
        }
    }

    /**
     * Timer.cancel ends the timer thread. The reference is set to null so that a later cancel is a
     * no-op. Request threads share the timer, so it is only read and set under the servlet's lock.
     */
    @Synchronized
    private fun cancelPollTimer() {
        if (pollTimer != null) {
            try {
                pollTimer!!.cancel()
            } catch (ex: IllegalStateException) {
                Log.w(TAG, ex)
            }

            pollTimer = null
        }
    }

    /**
     * Each call starts a fresh Timer with its own thread. The earlier timer is cancelled first,
     * under the same lock, or it would keep running and could still fire.
     */
    @Synchronized
    private fun schedulePollTimeout(listener: RemoteCommandListener?) {
        try {
            cancelPollTimer()
            pollTimer = Timer("webio")
            pollTimer!!.schedule(PollTimeoutTask(listener), TimeUnit.SECONDS.toMillis(15))
        } catch (ex: IllegalStateException) {
            Log.w(TAG, ex)
        }

    }

    /**
     * The status is set before close, because closing the output stream commits and ends the
     * response, so nothing can be written after this call.
     */
    private fun sendStatus(response: HttpServletResponse, statusCode: Int) {
        response.status = statusCode
        response.outputStream.close()
    }

    /**
     * Parses the json payload from the receiver
     * @param command
     * @param data payload from the receiver
     */
    private fun parsePayload(command: String, data: String): JSONObject {
        // A malformed body makes the JSONObject constructor throw JSONException. That exception
        // reaches the Throwable handler in service, which logs and reports it. The "\r\n" that
        // service appends after each line is ordinary JSON whitespace.
        val event = JSONObject(data)
        if (AppConfig.isDebug()) {
            Log.i(TAG, "Receiver callback:  $command=$data")
        }
        return event
    }

    /**
     * Only data is used; command is ignored.
     */
    private fun processDeviceInfo(command: String, data: String, listener: RemoteCommandListener): JSONObject {
        return listener.getDeviceInfo(data)
    }

    private fun processDisconnect(command: String, data: String, listener: RemoteCommandListener) {
        Log.i(TAG, "Disconnect received " + data)
        listener.onDisconnected()
    }

    /**
     * A missing code becomes -17905 for the log and onError branches. The first three branches
     * read the code again with optInt, whose default is 0, and a missing message becomes "".
     * Example: {"type":"image","message":"m"} leads to onError(-17905, "image", "m").
     */
    private fun processError(command: String, data: String, l: RemoteCommandListener) {
        Log.w(TAG, "Got error " + data)
        val `object` = parsePayload(command, data)
        val type = `object`.optString("type", "")
        val code = `object`.optInt("code", -17905)
        val message = `object`.optString("message")

        when (type) {
            "subtitleLoad" -> l.onSubtitleLoad(`object`.optInt("code"), `object`.optString("message"))
            "fullscreen" -> l.onFullscreen(`object`.optInt("code"), `object`.optString("message"))
            "videoAutoplay" -> l.onAutoplay(`object`.optInt("code"), `object`.optString("message"))
            "polling", "sending", "commandProcess" -> Log.w(TAG, "Got error " + message + " with code " + code)
            "videoPlayback", "audioPlayback", "image" -> l.onError(code, type, message)
            else -> Log.w(TAG, "Unknown error type " + type)
        }
    }

    /**
     * Reached without any listener or client-id check. A missing level is logged as 0.
     */
    private fun processLog(command: String, data: String) {
        val `object` = parsePayload(command, data)
        Log.w(TAG, "RECEIVER_LOG: " + `object`.optInt("level") + ":" + `object`.optString("message"))
    }

    /**
     * The pending timeout is cancelled before the wait of up to 30 seconds, so it cannot fire
     * while the receiver is actually polling. Each queued command goes to exactly one waiting
     * poller.
     */
    private fun processLongPoll(resp: HttpServletResponse, listener: RemoteCommandListener?, clientId: String) {
        if (listener!!.isPollAllowed(clientId)) {
            cancelPollTimer()
            val out = resp.outputStream
            try {
                // 30 second timeout
                val command = commandQueue.poll(30, TimeUnit.SECONDS)
                if (command == null) {
                    // Body looks like {"cmd":"ping","ping":<current millis>}, which keeps the poll
                    // cycle going when there is nothing to send.
                    val ping = JSONObject()

                    try {
                        ping.put("cmd", "ping")
                        ping.put("ping", System.currentTimeMillis())
                    } catch (e: JSONException) {
                        Log.w(TAG, "Error creating json ", e)
                    }

                    val result = ping.toString()
                    out.write(result.toByteArray(Charset.forName("UTF-8")))
                    out.flush()
                    out.close()
                } else {
                    val result = command.toJsonString()
                    if (AppConfig.isDebug()) {
                        Log.w(TAG, "command: $result")
                        // Iterating a LinkedBlockingQueue is weakly consistent, so other threads
                        // can keep adding while this logs.
                        for (waiting in commandQueue) {
                            Log.w(TAG, "command waiting: " + waiting.json)
                        }
                    }
                    out.write(result.toByteArray(Charset.forName("UTF-8")))
                    out.flush()
                    out.close()
                }
            } finally {
                // Runs even if writing failed, so the timeout is re-armed for every finished poll
                // while the listener says it is connected.
                cancelPollTimer()
                if (listener.isConnected()) {
                    schedulePollTimeout(listener)
                }
            }
        } else {
            sendStatus(resp, HttpServletResponse.SC_CONFLICT)
        }
    }

    private fun processMedia(command: String, data: String, listener: RemoteCommandListener) {
        val `object` = parsePayload(command, data)
        // optString with a null fallback gives null for a missing key. An explicit JSON null comes
        // back as the text "null", which is why both are checked, and neither reaches onMediaLoad.
        val url = `object`.optString("url", null)
        if (url == null || "null" == url) {
            return
        }
        val poster = `object`.optString("poster")
        val mimeType = `object`.optString("mimeType")
        val audioTracks = ArrayList<SubtitleTrack>()
        // Both track arrays are read into SubtitleTrack entries. getJSONObject throws if an
        // element is not an object, which aborts the whole report.
        var array = `object`.optJSONArray("audioTracks")
        if (array != null) {
            for (i in 0 until array.length()) {
                val jsonO = array.getJSONObject(i)
                val jsonTrack = jsonO.optString("track")
                val jsonLanguage = jsonO.optString("language")
                val jsonName = jsonO.optString("name")
                val jsonCurrent = jsonO.optBoolean("current", false)
                audioTracks.add(SubtitleTrack(jsonTrack, jsonLanguage, jsonName, jsonCurrent))
            }
        }

        val tracks = ArrayList<SubtitleTrack>()
        array = `object`.optJSONArray("textTracks")
        if (array != null) {
            for (i in 0 until array.length()) {
                val jsonO = array.getJSONObject(i)
                val jsonTrack = jsonO.optString("track")
                val jsonLanguage = jsonO.optString("language")
                val jsonName = jsonO.optString("name")
                val jsonCurrent = jsonO.optBoolean("current", false)
                tracks.add(SubtitleTrack(jsonTrack, jsonLanguage, jsonName,jsonCurrent))
            }
        }
        // getString throws when "type" is missing, unlike the optional fields. Such a report ends
        // in service's catch without calling onMediaLoad.
        val mediaType = MediaInfo.MediaType.fromName(`object`.getString("type"))
        val title = `object`.optString("title")
        val info = MediaInfo(url,
                mimeType,
                mediaType,
                title,
                null,
                audioTracks,
                tracks,
                `object`.optString("title"))
        // A non-empty poster is appended to info.tracks as a PosterImage.
        if (!TextUtils.isEmpty(poster)) {
            val images = ArrayList<PosterImage>()
            images.add(PosterImage(poster))
            info.tracks.addAll(images)
        }
        listener.onMediaLoad(info)
    }

    private fun processPosition(command: String, data: String, listener: RemoteCommandListener) {
        val `object` = parsePayload(command, data)
        // A missing position or duration is reported as -1.
        listener.onPosition(
                `object`.optLong("position", -1),
                `object`.optLong("duration", -1))
    }

    /**
     * Mapping: playing gives Playing, paused gives Paused, buffering gives Buffering, and idle
     * gives Finished. error calls onError(-9526, "StateError", "") and then onPlayState(Unknown).
     * loading and loaded return without calling onPlayState.
     */
    private fun processState(command: String, data: String, listener: RemoteCommandListener, userAgent: String) {
        val `object` = parsePayload(command, data)
        val state = `object`.optString("state")
        var playState = MediaControl.PlayState.Unknown
        Log.i(TAG, "Got state " + state!!)
        when (state) {
            "playing" -> {
                playState = MediaControl.PlayState.Playing
                listener.onPlaying()
            }
            "paused" -> playState = MediaControl.PlayState.Paused
            "buffering" -> playState = MediaControl.PlayState.Buffering
            "idle" -> playState = MediaControl.PlayState.Finished
            "error" -> listener.onError(-9526, "StateError", "")
            "loading", "loaded" -> {
                return
            }
            else -> {
                // Unrecognized states are logged, reported to AppUtils, and passed on as
                // Unknown.
                Log.w(TAG, "Unknown state $data")
                // userAgent is null when the header is absent, and it then appears as "null" in
                // the reported message.
                AppUtils.reportException(Exception("Got state unknown " + state + " for user agent " + userAgent))
            }
        }

        listener.onPlayState(playState)
    }

    private fun processVolume(command: String, data: String, l: RemoteCommandListener) {
        val `object` = parsePayload(command, data)
        // A missing volume is reported as 1.0.
        l.setVolume(`object`.optDouble("volume", 1.0))
    }

    /**
     * Holds the listener, the debug settings and the queue of commands for the receiver
     */
    companion object ReceiverManager {
        /**
         * Shared by every servlet instance, so commands added before any request arrives wait here
         * until the first longPoll.
         */
        private val TAG = ReceiverServlet::class.java.simpleName
        /**
         * A weak reference, so the servlet does not keep the listener alive. Once it is collected,
         * currentListener returns null and requests get 503.
         */
        private var listenerRef: WeakReference<RemoteCommandListener>? = null
        /**
         * Command queue so that duplicate commands do not pile up if the receiver does not poll
         */
        private val commandQueue: BlockingQueue<RemoteCommand> = LinkedBlockingQueue<RemoteCommand>()
        /**
         * Sent in the Access-Control-Allow-Headers response header as "client-id, content-type".
         */
        private val allowedHeaders = "Client-Id, Content-Type".toLowerCase(Locale.ENGLISH)
        /**
         * A null or empty value makes debug.js fall back to the application's vjs version.
         */
        private var vjsVersion: String? = null
        private var debugMode: DebugLogMode = DebugLogMode.NONE

        /**
         * The duplicate check uses RemoteCommand.equals, so an identical name and JSON that are
         * still unpolled are queued only once. A command with the same name but other values is
         * still added.
         */
        fun addCommand(command: RemoteCommand) {
            if (!commandQueue.contains(command)) {
                Log.i(TAG, "Adding command " + command.name)
                commandQueue.add(command)
                Log.i(TAG, "Added command " + command.name)
            } else {
                Log.i(TAG, "Ignoring duplicate command " + command.name)
            }
        }

        /**
         * Drops every queued command. A poll already waiting keeps waiting and gets the next
         * command added, or a ping.
         */
        fun clearCommands() {
            Log.i(TAG, "Clearing commands")
            commandQueue.clear()
        }

        /**
         * Gets current listener, if it has not been cleared
         * @return
         */
        @Synchronized
        private fun currentListener(): RemoteCommandListener? {
            return listenerRef?.get()
        }

        /**
         * Clears the listener
         * @param remoteCommandListener
         */
        @Synchronized
        fun clearListener(remoteCommandListener: RemoteCommandListener) {
            // Only clears when the caller is the current listener, so an older listener cannot
            // remove a newer one registered with setListener.
            if (listenerRef != null && listenerRef!!.get() === remoteCommandListener) {
                listenerRef?.clear()
                listenerRef = null
            }
        }

        fun setDebugMode(mode: DebugLogMode) {
            debugMode = mode
        }

        @Synchronized
        fun setListener(listener: RemoteCommandListener) {
            // Replaces any earlier listener without telling it.
            listenerRef = WeakReference(listener)
        }

        fun setVjsVersion(version: String?) {
            vjsVersion = version
        }
    }
    
    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        // no GET logic, just do nothing and don't call super
    }

    override fun doHead(req: HttpServletRequest, resp: HttpServletResponse) {
        // no HEAD logic, just do nothing and don't call super
    }

    override fun doPost(req: HttpServletRequest, resp: HttpServletResponse) {
        // no POST logic, just do nothing and don't call super
    }

    /**
     * Every request ends up here because this override never calls super, so the doGet, doHead and
     * doPost bodies are not reached through it. Any exception is logged, and non-IO ones are also
     * reported to AppUtils.
     */
    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        try {
            // pathInfo is the part after the servlet mapping. When it is null the request is only
            // logged and no status is set here.
            val path = req.pathInfo
            if (path == null) {
                Log.w(TAG, "No path")
            } else {
                // the command is everything after the first slash of the path
                var slash = path.indexOf("/")
                if (slash >= 0) {
                    val command = path.substring(slash + 1)

                    // The whole body is read before any command handling, and line breaks are
                    // normalized to "\r\n". InputStreamReader without a charset uses the platform
                    // default.
                    val br = BufferedReader(InputStreamReader(req.inputStream))

                    var line: String? = br.readLine()
                    val body = StringBuffer()
                    while (line != null) {
                        body.append(line)
                        body.append("\r\n")
                        line = br.readLine()
                    }
                    val data = body.toString()
                    // set headers
                    ResponseUtils.addDefaultHeaders(resp)
                    // Polls and replies change on every request, so caching is switched off with
                    // the HTTP/1.1 and HTTP/1.0 headers and an Expires value that has already
                    // passed.
                    resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate")
                    resp.setHeader("Expires", "-1")
                    resp.setHeader("Pragma", "no-cache")
                    resp.setHeader("Access-Control-Allow-Headers", allowedHeaders)
                    var method = req.method
                    try {
                        Log.i(TAG, "Got cmd "
                                + command + " with payload "
                                + data + " from "
                                + req.remoteHost + " method " + method)
                    } catch (ex: NullPointerException) {
                        Log.w(TAG, ex)
                    }

                    // HEAD and OPTIONS (such as a CORS preflight) get 200 before the listener or
                    // the client id is checked.
                    if ("HEAD" == method || "OPTIONS" == method) {
                        // nothing to do;
                        sendStatus(resp, HttpServletResponse.SC_OK)
                        return
                    } else if (command == "debug.js") {
                        // Example: debugMode SCREEN with version "5" produces
                        // "vjsVersion=5;function ibDebug() { window.logger.logType = 'screen';}".
                        // Versions other than 5 or 6 add no prefix.
                        val version = if (TextUtils.isEmpty(vjsVersion)) {
                            AppUtils.getApplication().getVjsVersion()
                        } else {
                            vjsVersion
                        }
                        var script = "function ibDebug() { window.logger.logType = 'off';}"
                        if (debugMode != DebugLogMode.NONE) {
                            script = "function ibDebug() { window.logger.logType = '" +
                                    (if (debugMode === DebugLogMode.SCREEN) "screen" else "remote") +
                                    "';}"
                            Log.w(TAG, "Sending debug")
                        }

                        if (!TextUtils.isEmpty(version)) {
                            if (version == "5") {
                                script = "vjsVersion=5;$script"
                            } else if (version == "6") {
                                script = "vjsVersion=6;$script"
                            }
                        }

                        val out = resp.outputStream
                        out.write(script.toByteArray(Charset.forName("UTF-8")))
                        sendStatus(resp, HttpServletResponse.SC_OK)
                        return
                    } else if (command == "log") {
                        this.processLog(command, data)
                        return
                    }

                    // Read once per request. The listener can be cleared or collected between
                    // requests.
                    val listener = currentListener()
                    if (listener != null) {
                        val clientId = req.getHeader("Client-Id")
                        val verified = listener.verifyClientId(clientId)
                        Log.i(TAG, "CMD verified $verified")
                        if (verified) {
                            // A poll or a disconnect stops the pending poll timeout; only the
                            // longPoll path schedules a new one. Other reports (state, position)
                            // leave it running, so a receiver that stops polling still times out.
                            if (command == "longPoll" || command == "disconnect") {
                                cancelPollTimer()
                            }
                            when (command) {
                                "longPoll" -> {
                                    // processLongPoll writes and closes its own response, so this
                                    // path skips the sendStatus below.
                                    this.processLongPoll(resp, listener, clientId)
                                    return
                                }
                                "state" -> {
                                    var userAgent = req.getHeader("User-Agent")
                                    this.processState(command, data, listener, userAgent)
                                }
                                "deviceInfo" -> {
                                    // The reply body is written here, and sendStatus further down
                                    // then sets 200 and closes the stream.
                                    val msg = this.processDeviceInfo(command,
                                            data, listener)
                                    // write out reply
                                    val out = resp.outputStream
                                    out.write(msg.toString().toByteArray(Charset.forName("UTF-8")))
                                    out.flush()
                                }
                                "media" -> this.processMedia(command, data, listener)
                                "position" -> this.processPosition(command, data, listener)
                                "volume" -> this.processVolume(command, data, listener)
                                "disconnect" -> this.processDisconnect(command, data, listener)
                                "error" -> this.processError(command, data, listener);
                                else -> {
                                    // An unknown command is still answered with 200 after it is
                                    // reported.
                                    Log.w(TAG, "Got unknown command $data")
                                    AppUtils.reportException(Exception("Unknown command " + command))
                                }
                            }
                            sendStatus(resp, HttpServletResponse.SC_OK)
                            return
                        } else {
                            Log.w(TAG, "Got wrong client id from " + req.remoteHost)
                            // 409 is also the answer when isPollAllowed refuses a longPoll.
                            sendStatus(resp, HttpServletResponse.SC_CONFLICT)
                            return
                        }
                    } else {
                        Log.w(TAG, "No listener")
                        // 503 means no listener is registered, or it has been garbage-collected.
                        sendStatus(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
                        return
                    }
                } else {
                    Log.w(TAG, "Unable to parse " + path)
                }
            }
        } catch (ioe: IOException) {
            // Failures here, such as a broken stream, are logged but not reported.
            Log.w(TAG, ioe)
        } catch (ioe: InterruptedException) {
            // Comes from the blocking queue poll in processLongPoll.
            Log.w(TAG, ioe)
        } catch (t: Throwable) {
            Log.w(TAG, t)
            // Catches everything else, including JSONException from parsePayload, getString or
            // getJSONObject. No response status is set on this path.
            AppUtils.reportException(t)
        }
    }

    /**
     * Picks the logType that debug.js writes: NONE gives 'off', SCREEN gives 'screen' and REMOTE
     * gives 'remote'.
     */
    enum class DebugLogMode {
        NONE,
        SCREEN,
        REMOTE
    }
}
