/*
 * Serves fixed routes for tests: each request path is looked up in the route map and answered with
 * its status and body, or with 404 and an empty body when absent. The server starts when the
 * object is built, records every request URI, and close stops it at once.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A test HTTP server on 127.0.0.1 (ephemeral port) answering each path with a status and body. */
class LoopbackServer(private val routes: Map<String, Pair<Int, String>>) : AutoCloseable {
    /**
     * Holds the full request URI, query included, while routing uses only the path.
     */
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(requests) { requests.add(exchange.requestURI.toString()) }
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells the JDK server there is no body at all.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
