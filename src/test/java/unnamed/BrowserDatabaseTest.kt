/*
 * Tests the browser's SQLite store, which is used through static methods on `BrowserDatabase`. The
 * tests cover browsing history and most-visited sites, bookmarks, user agents, IPTV lists, cached
 * video sizes, bad videos, SSL-ignored hosts, saved tabs and string encryption. Each test goes
 * through the public methods and checks the round trip by reading the values back.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The browser store that the app opens at start. */
@RunWith(RobolectricTestRunner::class)
class BrowserDatabaseTest {
    @Test
    fun historyReplacesTheLatestEntryAndCountsVisits() {
        BrowserDatabase.addHistory(HistoryItem(0, "https://example.com/a", "A", 1))
        // A second visit to the same URL replaces the earlier entry, so the search returns only
        // the newer title.
        BrowserDatabase.addHistory(HistoryItem(0, "https://example.com/a", "A again", 2))
        // The ftp entry does not show up in the search below, which matches just the https row.
        BrowserDatabase.addHistory(HistoryItem(0, "ftp://example.com/b", "B", 3))
        BrowserDatabase.searchHistory("EXAMPLE").use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            assertEquals("A again", BrowserDatabase.readHistory(cursor).title)
        }
        val top = BrowserDatabase.getTopMostVisited(5).single()
        assertEquals("https://example.com", top.url)
        assertEquals(2, top.count)
    }

    @Test
    fun bookmarksUserAgentsAndIptvListsRoundTrip() {
        BrowserDatabase.addBookmark("Videos", "https://videos.example.com")
        BrowserDatabase.addBookmark("News", "https://news.example.com")
        val found = BrowserDatabase.searchBookmarks("vid").single()
        assertEquals("https://videos.example.com", found.address)
        BrowserDatabase.deleteBookmark(found)
        // A null query returns every bookmark, and only "News" remains after the delete.
        assertEquals(listOf("News"), BrowserDatabase.searchBookmarks(null).map { it.title })

        // The user-agent table holds one row for each `UserAgentInfo` value.
        assertEquals(UserAgentInfo.values().size, BrowserDatabase.getAllUserAgents().size)
        assertEquals("iPad", BrowserDatabase.saveUserAgent(UserAgentInfo.IPAD_IOS12).name)
        BrowserDatabase.addUserAgent("Mine", "MyAgent/1.0", true)
        // An agent added with the custom flag set can be looked up by its agent string.
        assertTrue(BrowserDatabase.getUserAgentByString("MyAgent/1.0").custom)

        BrowserDatabase.addIptvList("http://example.com/list.m3u", "List")
        val list = BrowserDatabase.getIptvLists().single()
        BrowserDatabase.updateIptvList(list.id, list.address, "Renamed")
        assertEquals("Renamed", BrowserDatabase.getIptvList(list.id).displayName)
    }

    @Test
    fun videoSizesBadVideosAndSslHosts() {
        // "1280" parses as the width, while "abc" cannot be parsed as a height, so the stored size
        // is marked invalid.
        BrowserDatabase.saveVideoSize("http://example.com/v.mp4", MediaUtils.WidthHeight("1280", "abc"), false)
        val bad = BrowserDatabase.getVideoSize("http://example.com/v.mp4")
        assertEquals(1280, bad.width)
        assertFalse(bad.isValid)
        // Adding the same address again replaces the cached entry, now marked adaptive.
        BrowserDatabase.addVideoSize("http://example.com/v.mp4", 1920, 1080, true)
        assertTrue(BrowserDatabase.getVideoSize("http://example.com/v.mp4").isAdaptive)
        // An address with no cached size returns null.
        assertNull(BrowserDatabase.getVideoSize("http://example.com/other.mp4"))

        BrowserDatabase.addBadVideo("http://example.com/bad.mp4")
        assertTrue(BrowserDatabase.isBadVideo("http://example.com/bad.mp4"))
        BrowserDatabase.addSslIgnore("Self-Signed.example.com")
        // The host was added in mixed case and matches in lowercase, so hosts are compared without
        // regard to case.
        assertTrue(BrowserDatabase.isSslIgnored("self-signed.example.com"))
        BrowserDatabase.clearSslIgnore()
        assertFalse(BrowserDatabase.isSslIgnored("self-signed.example.com"))
    }

    @Test
    fun webViewsAndEncryption() {
        BrowserDatabase.saveWebViews(listOf(WebViewRecord("https://a", byteArrayOf(1, 2), false),
            WebViewRecord("https://b", ByteArray(1_000_001), true)))
        val tabs = BrowserDatabase.getWebViews()
        assertEquals(listOf(2, 0), tabs.map { it.data?.size ?: 0 })
        assertTrue(tabs[1].selected)
        // A save that fails midway is rolled back: the tabs saved before stay.
        assertThrows(NullPointerException::class.java) {
            BrowserDatabase.saveWebViews(listOf(WebViewRecord("https://c", null, false), null))
        }
        assertEquals(listOf("https://a", "https://b"), BrowserDatabase.getWebViews().map { it.url })

        val secret = BrowserDatabase.encrypt("password")
        // `encrypt` changes the text, and `decrypt` of its output restores "password".
        assertNotEquals("password", secret)
        assertEquals("password", BrowserDatabase.decrypt(secret))
    }
}
