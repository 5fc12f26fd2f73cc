/*
 * Starts a TV app over HTTP and then keeps telling it a callback address over a WebSocket. launch
 * hands the work to the application executor, which POSTs to the device's applications endpoint
 * and, on a 404, sends a PUT to the same URL. Whatever those requests return, it opens a
 * TizenSocket. Once the server sends a message containing "ms.channel.connect", a timer broadcasts
 * the callback address every two seconds. This continues until the five-minute limit passes, a
 * cast session connects, the network drops, or the socket reports that it is not connected.
 */
package unnamed

import android.os.Build
import android.util.Log
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager
import java.net.URI
import java.util.Timer
import java.util.TimerTask
import javax.net.ssl.SSLParameters
import okhttp3.RequestBody.Companion.toRequestBody
import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake

object TizenLauncher {

    /**
     * This tag is shared by the nested socket class for its log lines.
     */
    private val tag by lazy {
        TizenLauncher::class.java.simpleName
    }

    @JvmStatic
    fun launch(dialDevice: ConnectableDevice, callbackAddress: String) {
        // Nothing happens when getIpAddress() returns null. Otherwise the HTTP work runs on the application
        // executor, not the caller's thread.
        dialDevice.getIpAddress()?.let {
            AppUtils.getApplication().getExecutor().execute {
                launchApplication(it, callbackAddress)

            }
        }
    }

    private fun launchApplication(
        currentDeviceAddress: String,
        callbackAddress: String
    ) {
        // The body is empty and has no media type; the same body is reused for both requests.
        val emptyBody = "".toRequestBody(null)
        var response = CookieUtils.sendRequest(
            "http://$currentDeviceAddress:${System.getProperty("tizen.port", "8001")}/api/v2/applications/TIZEN_APP_ID",
            null, "POST", emptyBody, false
        )
        response?.let {
            val code = it.code
            Log.i(tag, "Tizen launch got code $code")
            // Only a 404 leads to a second request, and the log text calls it an install attempt;
            // other codes are logged and nothing more.
            if (code == 404) {
                response = CookieUtils.sendRequest(
                    "http://$currentDeviceAddress:${System.getProperty("tizen.port", "8001")}/api/v2/applications/TIZEN_APP_ID",
                    null, "PUT", emptyBody, false
                )
                response?.let {
                    Log.i(tag, "Tried to install tizen app ${it.code}")
                } ?: Log.i(tag, "Tizen launch got null response")
            }
        } ?: Log.i(tag, "Tizen launch got null response")
        TizenSocket(
            URI(
                "ws://$currentDeviceAddress:${System.getProperty("tizen.socket.port", System.getProperty("tizen.port", "8001"))}/api/v2/channels/com.garvelin.cast.webvideo"
            ), callbackAddress
        ).connect()
    }

    class TizenSocket(serverUri: URI, private val callbackAddress: String) :
        WebSocketClient(serverUri) {

        /**
         * Stays null until the first connect message arrives, which stops a second schedule on
         * later connect messages.
         */
        private var keepAliveTask: TimerTask? = null
        /**
         * The clock starts when the socket object is built, before connect, so handshake time
         * counts toward the limit.
         */
        private val startTime = System.currentTimeMillis()
        private val timer = Timer()

        /**
         * Besides answering, this stops the timer and closes the socket once the limit passes;
         * both each ping and each message call it.
         */
        private fun isTimedOut(): Boolean {
            //Time out after 5 minutes
            if (startTime + 300000 < System.currentTimeMillis()) {
                Log.w(tag, "Ending socket on timeout")
                stopKeepAlive()
                return true
            }
            return false
        }

        private fun stopKeepAlive() {
            keepAliveTask?.cancel()
            // After cancel the timer accepts no new tasks, and its thread ends.
            timer.cancel()
            close()
        }

        private fun pingAddress() {
            try {
                if (!isTimedOut()) {
                    // A connected cast session or a missing network ends the keep-alive. Otherwise
                    // an "ms.channel.emit" broadcast of an "address" event carrying
                    // callbackAddress is sent.
                    if (CastSessionManager.getInstance(AppUtils.getApplication()).isConnected() || !NetworkState.isAvailable()) {
                        stopKeepAlive()
                    } else {
                        send(
                            "{\"params\":{\"to\":\"broadcast\",\"data\":{\"address\":\"$callbackAddress\"},\"event\":\"address\"},\"method\":\"ms.channel.emit\"}"
                        )
                    }

                }
            } catch (e: WebsocketNotConnectedException) {
                // A WebsocketNotConnectedException ends the keep-alive.
                Log.w(tag, e)
                stopKeepAlive()
            } catch (e: IllegalArgumentException) {
                Log.w(tag, e)
            }
        }

        override fun onClose(
            code: Int,
            reason: String,
            remote: Boolean
        ) {
            Log.i(tag, "Tizen closed $reason")
        }

        override fun onError(ex: Exception) {
            Log.i(tag, "Tizen error ", ex)
        }

        override fun onMessage(message: String?) {
            Log.i(tag, "Tizen message $message")
            // Once the limit has passed, incoming messages are logged but not acted on.
            if (isTimedOut())
                return
            message?.let {
                if (it.contains("ms.channel.connect")) {
                    if (keepAliveTask == null) {
                        val task = object : TimerTask() {
                            override fun run() {
                                pingAddress()
                            }
                        }
                        keepAliveTask = task
                        // The first ping runs at once and the next ones every 2000 ms, all on the
                        // timer's own thread rather than the socket's thread.
                        timer.scheduleAtFixedRate(task, 0L, 2000L)
                    }
                }
            }
        }

        override fun onOpen(handshake: ServerHandshake) {
            Log.i(tag, "Tizen Connected")
        }

        override fun onSetSSLParameters(sslParameters: SSLParameters) {
            // super.onSetSSLParameters runs only on API 24 and above. Below that, sslParameters is left as passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.onSetSSLParameters(sslParameters)
            }
        }

    }

}
