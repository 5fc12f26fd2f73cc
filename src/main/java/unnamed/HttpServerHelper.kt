/*
 * Builds and starts the embedded HTTP server: reads the port from a system property, fills a map
 * from path to servlet, then starts the server with that map and an empty filter map. The
 * registration and the start run in a background coroutine on the IO dispatcher, so
 * createHttpServer returns before the server is listening.
 */
package unnamed

import com.connectsdk.service.RokuChannelService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletHolder

object HttpServerHelper {
    private val logTag by lazy {
        javaClass.simpleName
    }

    @JvmStatic
    fun createHttpServer() {
        // The port is set before the server starts (the setting "server.port"; tests use 0, any free port).
        AppUtils.setPort(Integer.getInteger("server.port", 30001))

        val servlets = java.util.HashMap<String, ServletHolder>()
        // Nothing is ever added to this map, so the server starts with no filters.
        val filters = java.util.HashMap<String, FilterHolder>()

        CoroutineScope(Dispatchers.Default).launch {
            // servlets are registered off the calling scope before the server is started
            withContext(Dispatchers.IO) {
                servlets["/cors/*"] = ServletHolder(CorsServlet())
                servlets["/thumbnail/*"] = ServletHolder(ThumbnailServlet())
                servlets["/proxy/*"] = ServletHolder(ProxyServlet())
                servlets["/file/*"] = ServletHolder(FileServlet())
                servlets["/subtitle/*"] = ServletHolder(SubtitleFetcher())
                servlets["/m3u8tots/*"] = ServletHolder(M3u8ToTsServlet())
                servlets["/remote_playback/*"] = ServletHolder(RokuChannelService.ReportServlet())
                servlets["/m3u8/*"] = ServletHolder(M3u8Servlet())
                servlets["/web-receiver/*"] = ServletHolder(WebReceiverServlet("/web-receiver/", "web-receiver"))
                servlets["/web-receiver-io/*"] = ServletHolder(ReceiverServlet())
                servlets["/otf/*"] = ServletHolder(OtfServlet())

                // This runs only after all eleven entries are in place, so the server starts with
                // the full route map.
                AppUtils.startServer(servlets, filters)
            }
        }

    }
}
