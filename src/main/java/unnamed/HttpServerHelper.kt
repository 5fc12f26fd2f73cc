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

        val c = java.util.HashMap<String, ServletHolder>()
        // No filters are ever added, so this map is passed empty.
        val d = java.util.HashMap<String, FilterHolder>()

        // Returns before the server is up; registration and start run on a background coroutine.
        CoroutineScope(Dispatchers.Default).launch {
            // servlets are registered off the calling scope before the server is started
            withContext(Dispatchers.IO) {
                c["/cors/*"] = ServletHolder(CorsServlet())
                c["/thumbnail/*"] = ServletHolder(ThumbnailServlet())
                c["/proxy/*"] = ServletHolder(ProxyServlet())
                c["/file/*"] = ServletHolder(FileServlet())
                c["/subtitle/*"] = ServletHolder(SubtitleFetcher())
                c["/m3u8tots/*"] = ServletHolder(M3u8ToTsServlet())
                c["/remote_playback/*"] = ServletHolder(RokuChannelService.ReportServlet())
                c["/m3u8/*"] = ServletHolder(M3u8Servlet())
                // The prefix argument matches this servlet's own mount path.
                c["/web-receiver/*"] = ServletHolder(WebReceiverServlet("/web-receiver/", "web-receiver"))
                c["/web-receiver-io/*"] = ServletHolder(ReceiverServlet())
                c["/otf/*"] = ServletHolder(OtfServlet())

                AppUtils.startServer(c, d)
            }
        }

    }
}
