/*
 * Tests the host block list, which merges a bundled list with two remote lists whose URLs are read
 * from shared preferences. A background thread does the loading, held in the loader's static
 * `initThread`. `reload` waits for the app's own startup load first, then clears the hosts and
 * loads again so the results reflect only the test's URLs. Remote lists are served over loopback.
 * Lines starting with "#" remove hosts, even bundled ones, and lines without an address prefix are
 * ignored.
 */
package unnamed

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlockListLoaderTest {
    /**
     * The loading thread is only reachable through reflection on a static field; the result is
     * null when no load thread exists.
     */
    private fun loaderThread(): Thread? =
        BlockListLoader::class.java.getDeclaredField("initThread").apply { isAccessible = true }.get(null) as Thread?

    /** Lets the load that the app started finish, then loads again with the remote lists set. */
    private fun reload(our: String, gh: String) {
        // `commit` writes synchronously, so the URLs are stored before the load reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(RemoteConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("our_ab_list", our).putString("gh_ab_list", gh).commit()
        // Waits up to 10 seconds for the startup load so that it cannot overwrite the test's
        // reload.
        loaderThread()?.join(10_000)
        // Empties the host set so that hosts from the earlier load do not leak into the
        // assertions.
        BlockListLoader.setBlockedHosts(ArrayList())
        BlockListLoader.loadBlockList()
        loaderThread()?.join(10_000)
    }

    @Test
    fun mergesBundledAndRemoteListsThenRemovals() {
        // The commented-out line in the first list is a removal; it unblocks that host even though
        // the bundled list has it.
        LoopbackServer(mapOf(
            "/our.txt" to (200 to "0.0.0.0 tracker.example.com\n#0.0.0.0 adserver.adtech.de\n"),
            "/gh.txt" to (200 to "0.0.0.0 gh-ads.example.net\n"))).use { server ->
            reload(server.url("/our.txt"), server.url("/gh.txt"))
        }
        assertTrue(BlockListLoader.isBlocked("ad.doubleclick.net"))
        assertTrue(BlockListLoader.isBlocked("ads.yahoo.com"))
        assertTrue(BlockListLoader.isBlocked("tracker.example.com"))
        assertTrue(BlockListLoader.isBlocked("gh-ads.example.net"))
        assertFalse(BlockListLoader.isBlocked("adserver.adtech.de"))
        assertFalse(BlockListLoader.isBlocked("s.youtube.com"))
    }

    @Test
    fun missingRemoteListKeepsBundledListAndRemovals() {
        // The server knows no paths, so both remote lists fail to load and only the bundled list,
        // with its removals, applies.
        LoopbackServer(emptyMap()).use { server -> reload(server.url("/our.txt"), server.url("/gh.txt")) }
        assertTrue(BlockListLoader.isBlocked("pagead2.googlesyndication.com"))
        assertFalse(BlockListLoader.isBlocked("s.youtube.com"))
        // This host came only from a remote list in the other test; here it must not be blocked.
        assertFalse(BlockListLoader.isBlocked("tracker.example.com"))
    }

    @Test
    fun parsesOnlyPrefixedHostLines() {
        // " 0 Ads.Example.COM " is trimmed and lowercased, the bare "example.org" is skipped for
        // lacking a prefix, and the "#" line turns into a removal.
        val update = BlockListLoader.INSTANCE.parseBlockFile(
            " 0 Ads.Example.COM \nexample.org\n\n# 0.0.0.0 old.example.com\n".byteInputStream())
        assertEquals(listOf("ads.example.com"), update.newHosts)
        assertEquals(listOf("old.example.com"), update.removeHosts)
        assertTrue(BlockListLoader.INSTANCE.parseBlockFile("".byteInputStream()).newHosts.isEmpty())
    }
}
