// Stand-in for Unity Ads' configuration server, on loopback (an ephemeral port): each POST takes the
// next of the planned statuses (200 once they run out). A 200 answers a "privacy" request with
// {"permitted":true} and a "token" request with a configuration holding a new token; other statuses
// answer their number. The request types received are kept in order.
package com.unity3d.services.core.configuration

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

class ConfigServer(vararg statuses: Int) : AutoCloseable {
    private val planned = ArrayDeque(statuses.toList())
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/config"

    init {
        server.createContext("/config") { exchange ->
            val type = JSONObject(exchange.requestBody.readBytes().decodeToString()).optString("type")
            requests += type
            val status = synchronized(planned) { planned.removeFirstOrNull() } ?: 200
            val body = when {
                status != 200 -> "$status"
                type == "privacy" -> JSONObject().put("permitted", true).toString()
                else -> JSONObject().put("unifiedAuctionToken", UUID.randomUUID().toString()).toString()
            }.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
