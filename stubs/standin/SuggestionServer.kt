// Stand-in for the search engines' suggestion servers (Google's JSON form at /complete/search, Baidu's
// JSONP form in GBK at /su), on loopback (an ephemeral port): each answers the query it receives with
// that query followed by a few words. Point the app at it with the remote setting "suggestions_server".
package standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class SuggestionServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/complete/search") { exchange ->
            val query = param(exchange.requestURI.rawQuery, "q")
            val body = JSONArray().put(query).put(JSONArray(suggestions(query))).toString()
            exchange.responseHeaders.add("Content-Type", "text/javascript; charset=UTF-8")
            send(exchange, body.toByteArray(Charsets.UTF_8))
        }
        server.createContext("/su") { exchange ->
            val query = param(exchange.requestURI.rawQuery, "wd")
            val sug = JSONObject().put("q", query).put("p", false).put("s", JSONArray(suggestions(query)))
            exchange.responseHeaders.add("Content-Type", "text/javascript; charset=gbk")
            send(exchange, "${param(exchange.requestURI.rawQuery, "cb")}($sug);".toByteArray(charset("GBK")))
        }
        server.start()
    }

    private fun suggestions(query: String) = listOf("$query video", "$query 视频", "$query live")

    private fun param(query: String, name: String) = query.split('&').map { it.split('=', limit = 2) }
        .firstOrNull { it[0] == name }?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") } ?: ""

    private fun send(exchange: com.sun.net.httpserver.HttpExchange, bytes: ByteArray) {
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
