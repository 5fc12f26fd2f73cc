/*
 * Drives one pairing-and-launch exchange with a TV over a WebSocket. Once the socket opens, it
 * sends a register request. A registered reply makes it save the returned client key and ask the
 * TV launcher to start the app named by dialAppID, passing callbackAddress. The launch response
 * decides whether the listener hears success or failure. Keys are kept in preferences per uuid so
 * a later connection can present one during registration, and every outgoing message passes
 * through sendMessage, which numbers requests from a shared counter and gives up after the
 * five-minute lifetime, while a cast session is connected, or when the network is unavailable.
 */
package com.garvelin.cast.util.connectsdkhelper.control

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import com.garvelin.cast.util.connectsdkhelper.R
import java.net.URI
import javax.net.ssl.SSLParameters
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.DozeSettings
import unnamed.NetworkState
import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake

@SuppressLint("DefaultLocale")
internal class WebOsClient(
    private val serverUri: URI,
    private val dialAppID: String,
    private val callbackAddress: String,
    private val uuid: String,
    private val listener: ConnectionCallback
): WebSocketClient(serverUri) {

    /**
     * Shared by the register and launch messages so their ids differ: in the usual order,
     * registration goes out as "0" and the launch request as "1".
     */
    private var requestCounter = 0

    companion object {
        private val TAG by lazy { WebOsClient::class.java.simpleName }
    }

    private val clientKeyPrefix = "lg_websocket_client_key"

    private val createdAt: Long = System.currentTimeMillis()

    private fun checkTimeout(): Boolean {
        // 1000 * 60 * 5 = 300000 ms, so five minutes after construction every send and every
        // incoming message reports a failure and closes the socket instead.
        if (createdAt + 1000 * 60 * 5 < System.currentTimeMillis()) {
            Log.w(TAG, "Ending socket on timeout")
            listener.onFailure()
            disconnect()
            return true
        }
        return false
    }

    private fun disconnect() {
        close()
    }

    interface ConnectionCallback {
        fun onFailure()
        fun success()
    }

    /**
     * With uuid "abc" this gives "lg_websocket_client_key_abc", so keys for different uuid values
     * are stored apart.
     */
    private fun clientKeyName(): String {
        return "${clientKeyPrefix}_${uuid}"
    }


    /**
     * Sent only after a registered reply; onMessage later matches the response payload id against
     * dialAppID to settle the attempt.
     */
    private fun sendLaunchRequest() {
        val launch = JSONObject()

        launch.put("id", dialAppID)

        val params = JSONObject()

        params.put("address", callbackAddress)

        launch.put("params", params)

        sendMessage(launch, (requestCounter++).toString(),"request","ssap://system.launcher/launch")
    }

    private fun sendMessage(payload: JSONObject, id: String, type: String, uri: String? = null) {
        try {
            if (checkTimeout()) {
                return
            }
            // A connected cast session or no network ends this socket quietly: disconnect closes
            // it without calling the listener.
            if (!CastSessionManager.getInstance(AppUtils.getApplication()).isConnected() && NetworkState.isAvailable()) {
                val msg = JSONObject()

                msg.put("id", id)

                msg.put("type", type)

                uri?.apply { msg.put("uri", uri) }

                msg.put("payload", payload)

                send(msg.toString())
            } else {
                disconnect()
            }
        } catch (ex: WebsocketNotConnectedException) {
            // A socket that is not open is closed, while an IllegalArgumentException from send is
            // only logged and the socket stays up.
            Log.w(TAG, ex)
            disconnect()
        } catch (iae: IllegalArgumentException) {
            Log.w(TAG, iae)
        }
    }

    override fun connect() {
        // The lost-connection check, in seconds, is set before super.connect so it is in place
        // when the connection starts.
        setConnectionLostTimeout(15)
        super.connect()
    }

    /**
     * Closing never calls the listener; each failure path calls onFailure itself before
     * disconnecting.
     */
    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.i(TAG, "WebOS closed $reason")
    }

    override fun onError(ex: Exception) {
        Log.i(TAG, "WebOS error ", ex)
        listener.onFailure()
        disconnect()
    }

    override fun onMessage(message: String?) {
        Log.i(TAG, "WebOS message $message")
        // Once past the five-minute limit, the listener has already been told of failure here, so
        // the message is ignored.
        if (checkTimeout()) {
            return
        }
        if (message != null) {
            val jsonObject = JSONObject(message)
            val type = jsonObject.optString("type", "")
            when (type) {
                "error" -> {
                    Log.w(TAG, "Error: $message")
                    listener.onFailure()
                    disconnect()
                }

                "registered" -> {
                    // The key is saved before launching so a later onOpen for the same uuid can
                    // send it in its registration payload.
                    jsonObject.optJSONObject("payload")?.apply {
                        // Let's store key for later
                        val storedKey = optString("client-key", null)
                        if (storedKey != null) {
                            DozeSettings.putString(
                                AppUtils.getApplication().getContext(),
                                clientKeyName(),
                                storedKey
                            )
                        }

                    }
                    sendLaunchRequest()
                }
                "response" -> {
                    Log.i(TAG, "response")
                    jsonObject.optJSONObject("payload")?.apply {
                        val pairingType = optString("pairingType")
                        // A PIN pairing type fails the attempt and closes the socket.
                        if (pairingType == null || pairingType.equals("PIN", ignoreCase = true)) {
                            listener.onFailure()
                            disconnect()
                        }
                        val id = optString("id")
                        // Only the reply whose payload id matches dialAppID settles the launch:
                        // returnValue picks success or failure, and the socket closes either way.
                        if (id != null && id.equals(dialAppID, ignoreCase = true)) {
                            if (optBoolean("returnValue")) {
                                listener.success()
                            } else {
                                listener.onFailure()
                            }
                            disconnect()
                        }
                    }
                }
            }
        }
    }

    override fun onOpen(handshake: ServerHandshake?) {
        Log.i(TAG, "WebOS Connected")
        val registrationPayload = JSONObject()
        val storedKey = DozeSettings
            .getPreferences(AppUtils.getApplication().getContext())
            .getString(
                clientKeyName(),
                null
            )
        // A blank or absent key is left out, so the first connection for a uuid registers with the
        // manifest alone.
        if (!storedKey.isNullOrBlank()) {
            registrationPayload.put("client-key", storedKey)
        }

        val manifest = JSONObject()

        manifest.put("manifestVersion", 1)
        //Type of pairing: prompt on the TV.
        manifest.put("pairingType", "PROMPT")
        //Permissions: launching apps and web apps.
        val permissions = JSONArray()
        permissions.put("LAUNCH")
        permissions.put("LAUNCH_WEBAPP")
        manifest.put("permissions", permissions)
        val names = JSONObject()
        names.put("", AppUtils.getApplication().getContext().getString(R.string.app_name))
        manifest.put("localizedAppNames", names)
        registrationPayload.put("manifest",manifest)
        // Registration carries no uri field, unlike the launch request.
        sendMessage(registrationPayload,(requestCounter++).toString(),"register")
    }

    override fun onSetSSLParameters(sslParameters: SSLParameters) {
        // The base SSL setup runs only from API level 24; on older levels the parameters are left
        // as they came in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.onSetSSLParameters(sslParameters)
        }
    }
}
