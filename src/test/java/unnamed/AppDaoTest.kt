/*
 * Tests the app's Room data access object through the application's static accessor, covering
 * played media, playlists and download items. Suspend DAO methods run inside `runBlocking`.
 * Blocking ones run through `inBackground` on a separate thread. LiveData queries are read through
 * `await`, which keeps idling the Robolectric main looper until a value arrives or five seconds
 * pass.
 */
package unnamed

import android.os.Looper
import androidx.lifecycle.LiveData
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** The app's Room store, through the app's accessor. */
@RunWith(RobolectricTestRunner::class)
class AppDaoTest {
    /**
     * A getter rather than a stored value, so every use asks the application for its DAO.
     */
    private val dao get() = WebVideoCasterApplication.appDao()

    /**
     * Room refuses blocking queries on the main thread by default, so they run on a new thread.
     * `join` makes sure `result` is set, and the thread's exception is captured and rethrown to
     * the test.
     */
    private fun <T> inBackground(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /**
     * The observer is never removed. The method returns null both on timeout and when the emitted
     * value is itself null, so callers cannot tell those two cases apart.
     */
    private fun <T> LiveData<T>.await(): T? {
        var value: T? = null
        var set = false
        observeForever { value = it; set = true }
        val end = System.currentTimeMillis() + 5000
        while (!set && System.currentTimeMillis() < end) {
            // LiveData delivers on the main looper, and Robolectric runs that looper's tasks only
            // when it is idled.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return value
    }

    @Test
    fun playedMediaIsSavedAndSearched() = runBlocking {
        dao.insertPlayedMediaAsync(PlayedMedia(0, "http://x/a.mp4", "Alpha", "Page", "http://page", 5_000, 600_000, 1),
            PlayedMedia(0, "http://x/a.mp4", "Alpha", "Page", "http://page", 90_000, 600_000, 2),
            PlayedMedia(0, "http://x/b.mp4", "Beta", null, null, 0, 300_000, 3))
        // Two rows share a.mp4, with positions 5,000 and 90,000; the lookup returns the 90,000
        // row, which was inserted second.
        assertEquals(90_000L, dao.getPlayedMediaByVideoAddressAsync("http://x/a.mp4")!!.position)
        assertEquals(1, dao.countIncompletePlayedMediaAsync())
        // The query " beta " still finds "Beta", so the search ignores the surrounding spaces and
        // the case.
        assertEquals(listOf("Beta"), dao.searchPlayedMediaLiveData(" beta ")!!.await()!!.map { it!!.title })
        // A null query returns all 3 rows, so the two a.mp4 inserts were stored as separate rows.
        assertEquals(3, dao.searchPlayedMediaLiveData(null)!!.await()!!.size)
    }

    @Test
    fun playlistItemsKeepTheirOrderWithNextAndPrevious() {
        val playlistId = inBackground { dao.insertPlaylist(Playlist(0, "Evening", false)) }
        // Both items are given position 0, but they are stored at positions 0 and 1.
        inBackground { dao.replacePlaylistItems(listOf(PlaylistItem(0, playlistId, 0, "One", "http://x/1"), PlaylistItem(0, playlistId, 0, "Two", "http://x/2"))) }
        // A second replace with one item appends it at position 2 instead of clearing the earlier
        // items.
        inBackground { dao.replacePlaylistItems(listOf(PlaylistItem(0, playlistId, 0, "Three", "http://x/3"))) }
        val items = runBlocking { dao.getPlaylistItemsAsync(playlistId) }
        assertEquals(listOf("One" to 0, "Two" to 1, "Three" to 2), items.map { it.title to it.position })
        assertEquals("Three", inBackground { dao.findNextPlaylistItem(playlistId, items[1].id) }!!.title)
        assertNull(inBackground { dao.findNextPlaylistItem(playlistId, items[2].id) })
        assertEquals("One", inBackground { dao.findPreviousPlaylistItem(playlistId, items[1].id) }!!.title)
        // An unknown id such as -5 has no previous item, but the async next lookup below returns
        // the first item ("One").
        assertNull(inBackground { dao.findPreviousPlaylistItem(playlistId, -5) })
        assertEquals("One", runBlocking { dao.getNextPlaylistItemAsync(playlistId, -5) }!!.title)
    }

    @Test
    fun downloadItemsKeepHeadersAndStatus() = runBlocking {
        val item = DownloadItem(7, "/tmp/a.mp4", "http://x/a.mp4", FileType.VIDEO, null, null, null, DownloadStatus.WORK_SCHEDULED, null, 0, 0)
        // `headers` is set after construction and must survive the round trip.
        item.headers = mutableMapOf("Referer" to "http://page")
        dao.insertDownloadItemsAsync(arrayOf(item))
        item.status = DownloadStatus.PAUSED
        // The 42 becomes the stored `updated` value, as the assertion below checks.
        dao.updateDownloadItemAndTimeAsync(item, 42)
        val stored = dao.getDownloadItemAsync(7)!!
        assertEquals(DownloadStatus.PAUSED, stored.status)
        assertEquals(42L, stored.updated)
        assertEquals(mapOf("Referer" to "http://page"), stored.headers)
        // The delete reports 1 row removed.
        assertEquals(1, dao.deleteDownloadItemsAsync(arrayOf(stored)))
    }
}
