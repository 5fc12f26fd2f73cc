/*
 * Points SuggestionFetcher at a local server by storing its address in RemoteConfig's preferences,
 * then checks the list it parses for two search engines. It then checks that an error page, or a
 * connection that is refused, gives an empty list.
 */
package unnamed

import android.content.Context
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.SuggestionServer

@RunWith(RobolectricTestRunner::class)
class SuggestionFetcherTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun setServer(address: String) {
        // commit writes synchronously, so the address is stored before the next SuggestionFetcher
        // is built.
        app.getSharedPreferences(RemoteConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(SuggestionFetcher.SERVER_KEY, address).commit()
    }

    @Test
    fun googleAndBaiduForms() {
        SuggestionServer().use { server ->
            setServer(server.address)
            assertEquals(listOf("cats video", "cats 视频", "cats live"), SuggestionFetcher().fetchSuggestions("cats"))
            // The engine is set in the default preferences, not in RemoteConfig's file; the same
            // server must answer this second form.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SEARCH_ENGINE_KEY, "BAIDU").commit()
            assertEquals(listOf("猫 video", "猫 视频", "猫 live"), SuggestionFetcher().fetchSuggestions("猫"))
        }
        // An error page instead of the callback: no suggestions.
        LoopbackServer(mapOf("/su" to (200 to "<html><body>Service unavailable</body></html>"))).use { server ->
            setServer(server.url(""))
            assertEquals(emptyList<String>(), SuggestionFetcher().fetchSuggestions("cats"))
        }
    }

    @Test
    fun emptyOnIoError() {
        val server = SuggestionServer()
        // Closing the server first leaves an address that refuses connections, which drives the
        // I/O error path.
        server.close()
        setServer(server.address)
        assertEquals(emptyList<String>(), SuggestionFetcher().fetchSuggestions("cats"))
    }
}
