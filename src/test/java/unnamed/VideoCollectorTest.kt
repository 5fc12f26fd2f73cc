/*
 * Drives the VideoCollector singleton against a loopback HTTP site and the app's proxy server. It
 * covers expanding a master playlist into sized variants, dropping blocked hosts, matching proxy
 * videos to tags by time, refusing reads on the main thread, and stepping through a playlist. The
 * collector finishes its work later, so tests poll with await, whose check runs on a worker thread
 * because reads are refused on the main one. Each server a test starts registers its stop with
 * closers.
 */
package unnamed

import android.os.Looper
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VideoCollectorTest {
    private val collector = VideoCollector.instance
    private val closers = mutableListOf<() -> Unit>()

    @After
    fun stop() = closers.forEach { it() }

    /** A site on loopback: a master playlist (720p, 360p and an audio-only variant) and an MP4. */
    private fun site(): String {
        // Each path maps to its content type and body. The variant playlists named by the master
        // are not served. The 720p and 360p variants carry a RESOLUTION; the audio one has only
        // CODECS.
        val pages = mapOf(
            "/master.m3u8" to ("application/vnd.apple.mpegurl" to "#EXTM3U\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nv720.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nv360.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\naudio.m3u8\n"),
            "/clip.mp4" to ("video/mp4" to "0123456789".repeat(100)))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (type, body) = pages[exchange.requestURI.path] ?: ("text/plain" to "")
            exchange.responseHeaders.add("Content-Type", type)
            // An unknown path gets an empty body and therefore a 404. The clip is "0123456789"
            // repeated 100 times, which is 1000 bytes.
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        closers += { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun startProxy() {
        AppUtils.setPort(0)
        val server: Server = AppUtils.startServer(hashMapOf("/proxy/*" to ServletHolder(ProxyServlet())), hashMapOf())
        closers += { server.stop() }
    }

    private fun <T> inBackground(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** Runs the main looper until the condition (checked off the main thread) holds. */
    private fun await(condition: () -> Boolean) {
        // Gives up after 10 seconds; the 20 ms sleep gives the collector's background work time
        // between checks.
        val end = System.currentTimeMillis() + 10_000
        while (!inBackground(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Each pair is a source URL and its MIME type, added in the given order.
     */
    private fun video(vararg sources: Pair<String, String>) = WebVideo(MediaInfo.MediaType.VIDEO, null, false, "http://page/", "Clip", "now")
        .apply { sources.forEach { addOtherSource(it.first, it.second) } }

    @Test
    fun pageVideoWithMasterPlaylistGetsItsVariantsWithSizes() {
        val site = site()
        startProxy()
        val changes = AtomicInteger()
        collector.addListener { changes.incrementAndGet() }
        val audioOnly = video("$site/audio.m3u8" to "application/x-mpegurl")
        // Waiting until the audio-only video is listed means its absence, checked later, is not
        // just an add that had not finished yet.
        collector.addProxyVideo(audioOnly)
        await { collector.getProxyVideos().contains(audioOnly) }
        val tag = VideoCollector.Tag(System.currentTimeMillis())
        collector.addTag(tag)
        collector.addVideoToTag(tag, video("$site/clip.mp4" to "video/mp4", "$site/master.m3u8" to "application/x-mpegurl"))
        collector.addVideoToTag(tag, video("$site/audio.m3u8" to "application/x-mpegurl"))

        // The four sources are the MP4, the master, and the master's two variants that have a
        // resolution; the audio-only variant is not among them.
        await { collector.getVideosForTag(tag).size == 1 && collector.getVideosForTag(tag)[0].otherSources.size == 4 }
        val found = inBackground { collector.getVideosForTag(tag) }.single()
        assertEquals(setOf("$site/clip.mp4", "$site/master.m3u8", "$site/v720.m3u8", "$site/v360.m3u8"), found.otherSources.map { it.url }.toSet())
        // Sizes come from RESOLUTION=1280x720 and 640x360, and the master itself is recorded as
        // adaptive.
        assertEquals(1280, BrowserDatabase.getVideoSize("$site/v720.m3u8").width)
        assertEquals(360, BrowserDatabase.getVideoSize("$site/v360.m3u8").height)
        assertTrue(BrowserDatabase.getVideoSize("$site/master.m3u8").isAdaptive)
        assertTrue(changes.get() > 0)
        // A variant without a resolution is dropped wherever it is listed.
        assertFalse(inBackground { collector.getProxyVideos().contains(audioOnly) })
        // Looking the tag up by its identifier leads to the very WebVideo found above, not a copy.
        assertSame(found, collector.findTagByIdentifier(tag.identifier)?.let { inBackground { collector.getVideosForTag(it) }[0] })

        // The proxy tells the collector the size of what it serves.
        OkHttpClient().newCall(Request.Builder().url(ProxyServlet.buildUrl("$site/clip.mp4", null, false, null)).build()).execute().close()
        // 1000 is the length of the clip body; otherSources[0] is expected to be the clip, the
        // first source given.
        await { found.otherSources[0].fileSize == 1000L }
    }

    @Test
    fun blockedSourcesAreDroppedAndListenersTold() {
        val tag = VideoCollector.Tag(System.currentTimeMillis())
        val changes = AtomicInteger()
        val listener = VideoCollector.Listener { changes.incrementAndGet() }
        collector.addListener(listener)
        // The first video has only a source on a blocked host and is dropped whole; the second
        // keeps only its loopback source.
        collector.addVideos(tag, listOf(video("http://openload.co/f/abc/x.mp4" to "video/mp4"),
            video("http://fruithosted.net/dash/x.mp4" to "video/mp4", "http://127.0.0.1:9/good.mp4" to "video/mp4")))
        await { collector.hasVideosForTag(tag) }
        assertEquals(listOf("http://127.0.0.1:9/good.mp4"), inBackground { collector.getVideosForTag(tag) }.single().otherSources.map { it.url })
        // The whole addVideos batch brings one listener call; clearTag below brings the second.
        assertEquals(1, changes.get())

        collector.clearTag(tag)
        await { !collector.hasVideosForTag(tag) }
        assertEquals(2, changes.get())
        collector.removeListener(listener)
    }

    @Test
    fun proxyVideosCountForTagsNoNewerThanThem() {
        // Times 1000 and 3000; the renewal below moves new to 4000.
        val old = video("http://127.0.0.1:9/old.mp4" to "video/mp4").apply { addedTime = 1000 }
        val new = video("http://127.0.0.1:9/new.mp4" to "video/mp4").apply { addedTime = 3000 }
        collector.addProxyVideo(old)
        collector.addProxyVideo(new)
        await { collector.getProxyVideos().containsAll(listOf(old, new)) }
        // The same video again only renews the time of the one listed.
        collector.addProxyVideo(video("http://127.0.0.1:9/new.mp4" to "video/mp4").apply { addedTime = 4000 })
        // The renewed time lands on the WebVideo already listed, not on the third object passed
        // in.
        await { new.addedTime == 4000L }
        // With the tag at 2000, new (4000) counts and old (1000) does not; the filter keeps the
        // check to these two videos.
        assertEquals(listOf(new), inBackground { collector.getProxyVideosForTime(VideoCollector.Tag(2000)) }.filter { it == new || it == old })
        // A tag at 500 is no newer than either video, so it has videos.
        assertTrue(inBackground { collector.hasVideosForTag(VideoCollector.Tag(500)) })
    }

    @Test(expected = IllegalStateException::class)
    fun readsAreRefusedOnTheMainThread() {
        // Robolectric runs the test on the main thread, so this read must throw.
        collector.getProxyVideos()
    }

    /** Navigates a list of videos; the app plays what playNext and playPrevious find. */
    private class ListNavigator(private val videos: List<WebVideo>, private var index: Int) : WebVideo.PlaylistNavigator {
        /**
         * index is the current video. next and previous move it first and do no bounds check,
         * which leaves that to hasNext and hasPrevious.
         */
        override suspend fun next(playFromBeginning: Boolean) = videos[++index]
        override suspend fun previous() = videos[--index]
        override suspend fun hasNext() = index < videos.size - 1
        override suspend fun hasPrevious() = index > 0
    }

    @Test
    fun nextAndPreviousPlayThroughThePlaylist() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as WebVideoCasterApplication
        val videos = (1..2).map { video("http://127.0.0.1:9/$it.mp4" to "video/mp4") }
        val navigator = ListNavigator(videos, 0)
        // Both videos share one navigator, so its index carries over between calls on either
        // video.
        videos.forEach { it.playlistNavigator = navigator }

        assertFalse(videos[0].hasPrevious())
        // At index 0 there is no previous video, so nothing plays and playingVideo stays null.
        videos[0].playPrevious()
        assertNull(app.playingVideo)
        videos[0].playNext(false)
        assertSame(videos[1], app.playingVideo)
        assertFalse(videos[1].hasNext())
        // At the last video, playNext changes nothing and videos[1] keeps playing.
        videos[1].playNext(false)
        assertSame(videos[1], app.playingVideo)
        videos[1].playPrevious()
        assertSame(videos[0], app.playingVideo)
    }
}
