/*
 * Checks LinkFetcher.fetchLinks against a local link service and a LoopbackServer, with the
 * service address written into the RemoteConfig preferences before each call. After each fetch the
 * shared serviceStatus records how the last call went, and the tests read it together with the
 * returned links.
 */
package unnamed

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.LinkService

@RunWith(RobolectricTestRunner::class)
class LinkFetcherTest {
    private fun setService(address: String) {
        // commit() writes synchronously, so the address is in place before fetchLinks reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(RemoteConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(LinkFetcher.SERVICE_KEY, address).commit()
    }

    @Test
    fun linksOfKnownItagsAndFailedIdsRemembered() {
        LinkService().use { service ->
            setService(service.address)
            val links = LinkFetcher.fetchLinks("dQw4w9WgXcQ", mutableMapOf("Referer" to "http://page/"), "TestAgent")
            // Sorting by itag makes the check independent of the order of the returned links:
            // itags 22 and 18, both MP4.
            assertEquals(listOf(22 to "video/mp4", 18 to "video/mp4"), links.map { it.itag to it.mimeType }.sortedByDescending { it.first })
            assertTrue(links.all { it.title == "Video dQw4w9WgXcQ" && it.url.endsWith("/dQw4w9WgXcQ/${it.itag}.mp4") })
            assertEquals("serviceNoCache", LinkFetcher.serviceStatus)

            assertEquals(0, LinkFetcher.fetchLinks("short", mutableMapOf(), null).size)
            assertEquals("serviceFailed", LinkFetcher.serviceStatus)
            assertEquals(0, LinkFetcher.fetchLinks("short", mutableMapOf(), null).size)
            // A second request for the failed id is answered from memory: the status changes to
            // pastServiceFailure and the service's id log shows "short" only once.
            assertEquals("pastServiceFailure", LinkFetcher.serviceStatus)
            assertEquals(listOf("dQw4w9WgXcQ", "short"), service.ids)
        }
        // A video without streams (an empty link object): no links, and the service did answer.
        LoopbackServer(mapOf("/links" to (200 to "{\"title\":\"Video\",\"thumb\":\"\",\"link\":{}}"))).use { server ->
            setService(server.url("/links?"))
            // LoopbackServer routes on the path alone, so whatever follows /links? in the request
            // still reaches the /links route.
            assertEquals(0, LinkFetcher.fetchLinks("aaaaaaaaaaa", mutableMapOf(), null).size)
            assertEquals("serviceNoCache", LinkFetcher.serviceStatus)
        }
    }

    @Test
    fun blankServiceFailsInsideTheCall() {
        setService("")
        // With a blank address the failure stays inside fetchLinks: it returns no links instead of
        // throwing.
        assertEquals(0, LinkFetcher.fetchLinks("aaaaaaaaaaa", mutableMapOf(), null).size)
        assertEquals("serviceFailed", LinkFetcher.serviceStatus)
    }
}
