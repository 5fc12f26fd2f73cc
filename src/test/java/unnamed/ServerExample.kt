/*
 * Prints, without asserting, what the app's embedded Jetty server returns for each of its three
 * mounts. A LoopbackServer origin supplies a clip, which is fetched through the proxy, and an SRT
 * subtitle, which comes back converted; between them, a local file is read with a byte range.
 */
package unnamed

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the local server with its mounts and asks it for a proxied video, a local file and a converted subtitle. */
@RunWith(RobolectricTestRunner::class)
class ServerExample {
    /**
     * Sends an optional Range header and returns status, content type, Content-Range (empty when
     * absent) and the quoted body on one line, so the printout shows whether a range was honoured.
     */
    private fun get(url: String, range: String? = null): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        range?.let { conn.setRequestProperty("Range", it) }
        val body = conn.inputStream.use { String(it.readBytes()) }
        return "${conn.responseCode} ${conn.contentType} ${conn.getHeaderField("Content-Range") ?: ""} \"$body\""
    }

    @Test
    fun run() {
        // Port 0 lets the server take any free port.
        AppUtils.setPort(0)
        val server = AppUtils.startServer(hashMapOf(
            "/proxy/*" to ServletHolder(ProxyServlet()), "/file/*" to ServletHolder(FileServlet()),
            "/subtitle/*" to ServletHolder(SubtitleFetcher())), HashMap<String, FilterHolder>())
        println("Local server on port ${AppUtils.getPort()}")
        LoopbackServer(mapOf("/clip.mp4" to (200 to "0123456789"),
            "/sub.srt" to (200 to "1\n00:00:01,000 --> 00:00:02,000\nHello\n"))).use { origin ->
            val proxied = ProxyServlet.buildUrl(origin.url("/clip.mp4"), null, false, null)
            println("GET $proxied -> ${get(proxied)}")
            val file = File(RuntimeEnvironment.getApplication().filesDir, "note.txt").apply { writeText("local file text") }
            val fileUrl = AppUtils.getApplication().toAbsoluteUrl("/file" + file.absolutePath)
            // Of "local file text", bytes 6 to 9 are "file".
            println("GET $fileUrl (bytes=6-9) -> ${get(fileUrl, "bytes=6-9")}")
            val sub = SubtitleFetcher.fetch(origin.url("/sub.srt"), null, true, false, true)
            println("Subtitle as WebVTT: GET $sub -> ${get(sub)}")
        }
        server.stop()
    }
}
