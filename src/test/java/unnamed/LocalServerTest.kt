/*
 * Exercises the app's HTTP servlets mounted on the Jetty server from AppUtils.startServer, with a
 * JDK HttpServer on loopback acting as the origin they fetch from. The origin answers a fixed set
 * of paths and logs every request into seen, so tests can check what the servlets forwarded, such
 * as user agent and Range. start waits for the application's own server to record its port, clears
 * it and starts a server with all servlet mounts, and open then addresses that server through
 * AppUtils.getPort. URLs are built with the servlets' static helpers and fetched with redirects
 * off, and stop shuts both servers down after each test.
 */
package unnamed

import android.net.Uri
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    private lateinit var server: Server
    private lateinit var origin: HttpServer
    /** Requests the origin got: "METHOD path User-Agent Range". */
    private val seen = mutableListOf<String>()
    /**
     * Bytes 0 to 9, so every byte equals its offset: a request for bytes=2-5 must return 2, 3, 4,
     * 5.
     */
    private val video = ByteArray(10) { it.toByte() }

    private fun answer(ex: HttpExchange, status: Int, body: ByteArray, vararg headers: Pair<String, String>) {
        headers.forEach { ex.responseHeaders.add(it.first, it.second) }
        // In the JDK server a length of -1 sends no body, while 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private fun originUrl(path: String) = "http://127.0.0.1:${origin.address.port}$path"

    @Before
    fun start() {
        // Port 0 takes a free ephemeral port, read back later by originUrl.
        origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        origin.createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            // Handlers run on the server's threads while tests read the list, hence the lock.
            synchronized(seen) { seen.add("${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("User-Agent")} $range") }
            val hls = "application/vnd.apple.mpegurl"
            // The master playlist lists a 100 and a 900 bandwidth variant; the media playlist has
            // a relative key URI, a relative segment (resolving to /hi/s1.ts) and an absolute one
            // (/s2.ts); any other path, such as /gone.mp4 or /x, answers 500.
            when (ex.requestURI.path) {
                "/video.mp4" -> if (range == null) answer(ex, 200, video, "Content-Type" to "video/mp4") else {
                    // Only closed ranges are parsed here: bytes=2-5 gives a=2, b=5, copyOfRange(2,
                    // 6) and the header bytes 2-5/10.
                    val (a, b) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                    answer(ex, 206, video.copyOfRange(a, b + 1), "Content-Type" to "video/mp4", "Content-Range" to "bytes $a-$b/10")
                }
                // a redirect that the proxy's HTTP client leaves to the player (it follows 30x but 304, 305)
                "/old" -> answer(ex, 305, ByteArray(0), "Location" to "video.mp4")
                "/master.m3u8" -> answer(ex, 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900\nhi/media.m3u8\n".toByteArray(), "Content-Type" to hls)
                "/hi/media.m3u8" -> answer(ex, 200, "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\n/s2.ts\n".toByteArray(), "Content-Type" to hls)
                "/hi/s1.ts" -> answer(ex, 200, "AAAA".toByteArray())
                "/s2.ts" -> answer(ex, 200, "BBBB".toByteArray())
                "/sub.srt" -> answer(ex, 200, "1\r\n00:00:01,500 --> 00:00:02,000\r\nHello\r\n".toByteArray())
                "/sub.vtt" -> answer(ex, 200, "WEBVTT\n\nNOTE x\n\nc1\n01:02.500 --> 01:03.000 align:start\nHi\n".toByteArray())
                else -> answer(ex, 500, "down".toByteArray())
            }
        }
        origin.start()
        // the app's own server (started at app start on port 0) records its port when it is up: wait for it first
        val end = System.currentTimeMillis() + 10_000
        while (AppUtils.getPort() == 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        // Cleared before this test's server is started; open builds local addresses from getPort
        // afterwards.
        AppUtils.setPort(0)
        val mounts = hashMapOf(
            "/cors/*" to ServletHolder(CorsServlet()), "/thumbnail/*" to ServletHolder(ThumbnailServlet()),
            "/proxy/*" to ServletHolder(ProxyServlet()), "/file/*" to ServletHolder(FileServlet()),
            "/subtitle/*" to ServletHolder(SubtitleFetcher()), "/m3u8tots/*" to ServletHolder(M3u8ToTsServlet()),
            "/m3u8/*" to ServletHolder(M3u8Servlet()), "/otf/*" to ServletHolder(OtfServlet()))
        // The mounts go in as a fresh HashMap, with no filters.
        server = AppUtils.startServer(HashMap(mounts), HashMap<String, FilterHolder>())
    }

    @After
    fun stop() {
        server.stop()
        origin.stop(0)
    }

    private fun open(url: String, method: String = "GET", vararg headers: Pair<String, String>): HttpURLConnection {
        val full = if (url.startsWith("/")) "http://127.0.0.1:${AppUtils.getPort()}$url" else url
        return (URL(full).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Redirects must stay visible so the proxy's 302 and its Location can be checked.
            instanceFollowRedirects = false
            headers.forEach { setRequestProperty(it.first, it.second) }
        }
    }

    /**
     * HttpURLConnection throws when reading inputStream for an error status, so bodies of 400 and
     * above come from errorStream.
     */
    private fun HttpURLConnection.text() = (if (responseCode < 400) inputStream else errorStream).use { String(it.readBytes()) }

    @Test
    fun proxyServesRangeOfOriginWithCachedHeaders() {
        val url = ProxyServlet.buildUrl(originUrl("/video.mp4"), mapOf("User-Agent" to "TestUA"), false, null)
        // The proxy address carries a lowercase hex id and keeps the file name.
        assertTrue(url, url.matches(Regex("http://127.0.0.1:\\d+/proxy/[0-9a-f]+/video.mp4")))
        val conn = open(url, "GET", "Range" to "bytes=2-5")
        assertEquals(206, conn.responseCode)
        assertEquals("bytes 2-5/10", conn.getHeaderField("Content-Range"))
        assertEquals("*", conn.getHeaderField("Access-Control-Allow-Origin"))
        assertEquals(listOf<Byte>(2, 3, 4, 5), conn.inputStream.use { it.readBytes() }.toList())
        // Exactly one origin request, with the user agent registered for the URL and the client's
        // Range passed through; the 206 and Content-Range come back unchanged with a CORS header
        // added.
        assertEquals(listOf("GET /video.mp4 TestUA bytes=2-5"), seen)
    }

    @Test
    fun proxyRewritesHlsPlaylistThroughProxy() {
        val playlist = open(ProxyServlet.buildUrl(originUrl("/hi/media.m3u8"), null, false, null)).text().lines()
        assertEquals("#EXTM3U", playlist[0])
        // The key URI is rewritten to a proxy path named video.bin.
        val key = Regex("URI=\"(/proxy/[0-9a-f]+/video.bin)\"").find(playlist[1])!!.groupValues[1]
        assertTrue(PlaylistFilter.isKeyUrl(originUrl("/hi/k.bin")))
        assertTrue(key, playlist[3].startsWith("/proxy/") && playlist[5].startsWith("/proxy/"))
        // Both the relative segment and the one with an absolute path are served from the origin
        // through their rewritten paths.
        assertEquals("AAAA", open(playlist[3]).text())
        assertEquals("BBBB", open(playlist[5]).text())
    }

    /** A redirect for an entry registered without headers (VideoProxyServlet.java:534) goes back through the proxy. */
    @Test
    fun proxySendsRedirectThroughProxy() {
        val conn = open(ProxyServlet.buildUrl(originUrl("/old"), null, false, null))
        // The origin's 305 with the relative Location video.mp4 becomes a 302 pointing at a new
        // proxy path, and fetching that returns all ten bytes.
        assertEquals(302, conn.responseCode)
        val location = conn.getHeaderField("Location")
        assertTrue(location, Uri.parse(location).path!!.matches(Regex("/proxy/[0-9a-f]+/video.mp4")))
        assertEquals(video.toList(), open(location).inputStream.use { it.readBytes() }.toList())
    }

    @Test
    fun proxyErrors() {
        // An unknown id and a bare /proxy both give 503, and DELETE gives 405.
        assertEquals(503, open("/proxy/unknown/video.mp4").responseCode)
        assertEquals(503, open("/proxy").responseCode)
        assertEquals(405, open("/proxy/x/video.mp4", "DELETE").responseCode)
        // A failing origin is tried with each user agent in turn, then its answer is passed on.
        val conn = open(ProxyServlet.buildUrl(originUrl("/gone.mp4"), null, false, null), "GET", "User-Agent" to "Player")
        assertEquals(500, conn.responseCode)
        // The 500 from /gone.mp4 is passed on after six origin requests; entries 1, 2 and 5 are
        // checked for their user agents, the last being the client's own Player.
        assertEquals(6, seen.size)
        assertTrue(seen.toString(), seen[1].contains("stagefright/1.2") && seen[2].contains("Nexus 6") && seen[5].contains("Player"))
    }

    @Test
    fun fileServletServesRanges() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "a b.bin").apply { writeBytes(video) }
        // The space in the name is percent-encoded while slashes stay, so the servlet must decode
        // the path.
        val path = "/file" + Uri.encode(file.absolutePath, "/")
        assertEquals(video.toList(), open(path).inputStream.use { it.readBytes() }.toList())
        // An open range from 7 in a ten-byte file returns bytes 7 to 9.
        val part = open(path, "GET", "Range" to "bytes=7-")
        assertEquals(206, part.responseCode)
        assertEquals("bytes 7-9/10", part.getHeaderField("Content-Range"))
        assertEquals(listOf<Byte>(7, 8, 9), part.inputStream.use { it.readBytes() }.toList())
        // A suffix range of one byte gives a length of 1.
        assertEquals("1", open(path, "GET", "Range" to "bytes=-1").getHeaderField("Content-Length"))
        // Offset 10 is past the last byte (9), so the answer is 416 with the total size in
        // Content-Range.
        val bad = open(path, "GET", "Range" to "bytes=10-")
        assertEquals(416, bad.responseCode)
        assertEquals("bytes */10", bad.getHeaderField("Content-Range"))
        assertEquals(404, open("/file/no/such/file").responseCode)
    }

    @Test
    fun subtitleFetchedConvertedAndServed() {
        // The SRT becomes WebVTT: a WEBVTT header is added, CRLF turns into LF, and 00:00:01,500
        // becomes 00:00:01.500.
        val vttUrl = SubtitleFetcher.fetch(originUrl("/sub.srt"), null, true, true, true)
        assertTrue(vttUrl, vttUrl.endsWith(".vtt"))
        assertEquals("WEBVTT\n\n1\n00:00:01.500 --> 00:00:02.000\nHello\n", open(vttUrl).text())
        // The other way, 01:02.500 becomes 00:01:02,500, the NOTE block, cue id c1 and the align
        // setting are dropped, and the cue is numbered 1.
        val srtUrl = SubtitleFetcher.fetch(originUrl("/sub.vtt"), null, false, true, false)
        assertEquals("1\n00:01:02,500 --> 00:01:03,000\nHi\n\n", open(srtUrl).text())
        // A device asking the proxy for an .srt gets the subtitle fetched last.
        assertEquals(open(srtUrl).text(), open("/proxy/any/video.srt").text())
    }

    @Test
    fun m3u8JoinedIntoOneTsStream() {
        // The id is the second path segment of the /proxy/<id>/... address and is reused under the
        // m3u8tots prefix.
        val id = Uri.parse(ProxyServlet.buildUrl(originUrl("/master.m3u8"), mapOf("User-Agent" to "TsUA"), false, null)).pathSegments[1]
        val conn = open(M3u8ToTsServlet.getServerPlusPrefix() + id + "/video.ts")
        assertEquals("video/mp2t", conn.contentType)
        // The stream joins s1.ts then s2.ts from the 900 bandwidth variant; the low variant is
        // never fetched, and every origin request carries the user agent registered with the URL.
        assertEquals("AAAABBBB", conn.text())
        assertTrue(seen.toString(), seen.none { it.contains("low.m3u8") } && seen.all { it.contains("TsUA") })
        assertTrue(M3u8ToTsServlet.isM3u8Url(M3u8ToTsServlet.getServerPlusPrefix() + id + "/video.ts"))
        // An id whose origin answers 500 gives 503, while an id that was never registered gives
        // 404.
        assertEquals(503, open(M3u8ToTsServlet.getServerPlusPrefix() + ProxyServlet.buildUrl(originUrl("/x"), null, false, null)
            .substringAfter("/proxy/")).responseCode)
        assertEquals(404, open("/m3u8tots/unknown/video.ts").responseCode)
    }

    @Test
    fun thumbnailOfLocalImage() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "pic.png")
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", file)
        // Size 16 for a 64×32 picture gives 16×8, so the 2:1 ratio is kept, and the answer is JPEG
        // although the source is PNG.
        val conn = open(ThumbnailServlet.createThumbnailAddress(file.absolutePath, 16, true))
        assertEquals("image/jpeg", conn.contentType)
        val thumb = conn.inputStream.use { ImageIO.read(it) }
        assertEquals(16 to 8, thumb.width to thumb.height)
        // A missing source file gives 404.
        assertEquals(404, open(ThumbnailServlet.createThumbnailAddress("/no/video.mp4", 0, false)).responseCode)
    }

    @Test
    fun corsFetchesWithCorsHeaders() {
        // The target goes in the url query parameter, and its body comes back with a CORS header.
        val conn = open("/cors/?url=" + Uri.encode(originUrl("/s2.ts")))
        assertEquals("BBBB", conn.text())
        assertEquals("*", conn.getHeaderField("Access-Control-Allow-Origin"))
        // (HttpURLConnection drops Access-Control-Request-* headers)
        val preflight = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${AppUtils.getPort()}/cors/")
            .method("OPTIONS", null).header("Access-Control-Request-Headers", "client-id").build()).execute()
        assertEquals(200, preflight.code)
        // The preflight is answered 200 and echoes the requested header names; a request without
        // url gets 400.
        assertEquals("client-id", preflight.header("Access-Control-Allow-Headers"))
        assertEquals(400, open("/cors/").responseCode)
    }

    @Test
    fun rokuPathServesPlaylistThroughProxy() {
        val url = M3u8Servlet.generatePathForURL(originUrl("/hi/media.m3u8"), mapOf("Referer" to "http://page/"), true, "hls")
        assertTrue(url, Uri.parse(url).path!!.matches(Regex("/m3u8/[0-9a-f]+/video.m3u8")))
        // Requested with a device user agent, the playlist arrives rewritten, and the origin sees
        // one request for it carrying that agent and Range bytes=0-.
        val playlist = open(url, "GET", "User-Agent" to "Roku/DVP").text().lines()
        assertTrue(playlist.toString(), playlist[3].startsWith("/proxy/"))
        assertEquals("GET /hi/media.m3u8 Roku/DVP bytes=0-", seen.single())
    }

    @Test
    fun otfAnswersFontRequests() {
        // Robolectric has no system fonts folder, so only the answer for a font that is not there is seen.
        assertEquals(404, open("/otf/none.otf").responseCode)
        // An encoded ../ path is also answered 404.
        assertEquals(404, open("/otf/..%2Fetc%2Fhosts").responseCode)
    }
}
