// Stand-in for the YouTube link service, on loopback (an ephemeral port): for a video id of 11
// characters it answers {title, thumb, link: {itag: [address]}} with streams of itags 22, 18, 137 and
// 999 on this server; other ids get a 404. Point the app at `address` with the remote setting
// "yt_links_service". The ids asked for are kept in order.
package standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class LinkService : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    val address = "$base/links?"
    val ids: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/links") { exchange ->
            val id = exchange.requestURI.query.split('&').firstOrNull { it.startsWith("id=") }?.substring(3) ?: ""
            ids += id
            val body = if (id.length != 11) "unknown id" else JSONObject()
                .put("title", "Video $id")
                .put("thumb", "$base/$id.jpg")
                .put("link", JSONObject().apply {
                    listOf(22, 18, 137, 999).forEach { put("$it", JSONArray().put("$base/$id/$it.mp4")) }
                }).toString()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(if (id.length != 11) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
