package unnamed

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Waits (up to 10 s) for the server the app starts at start; its address. */
fun appServer(): String {
    val end = System.currentTimeMillis() + 10000
    while (AppUtils.getPort() == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
    return "http://127.0.0.1:${AppUtils.getPort()}"
}

@RunWith(RobolectricTestRunner::class)
class HttpServerHelperTest {
    private fun status(path: String, method: String) =
        (URL(appServer() + path).openConnection() as HttpURLConnection).run { requestMethod = method; responseCode.also { disconnect() } }

    /**
     * The mounts answer otherwise than a path without servlet (/subtitle, /m3u8tots and /otf answer an unknown name as
     * that does; /remote_playback: RokuServiceTest).
     */
    @Test
    fun theAppsServerAnswersOnEveryMount() {
        val unmounted = status("/elsewhere/x", "GET") to status("/elsewhere/x", "PUT")
        val image = java.io.File.createTempFile("thumb", ".png").also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, 1), "png", it) }
        assertEquals(200, status("/thumbnail/50" + image.absolutePath, "GET"))
        assertEquals(200, status("/file" + image.absolutePath, "GET"))
        for (mount in listOf("cors", "proxy", "m3u8", "web-receiver-io")) {
            assertNotEquals(mount, unmounted, status("/$mount/x", "GET") to status("/$mount/x", "PUT"))
        }
        val page = URL(appServer() + "/web-receiver/").readText()
        assertTrue(page.contains("/web-receiver-io/"))
    }
}
