/*
 * Runs the configuration-loading task against a local config server and checks how it retries. The
 * `load` helper builds a `Configuration` with one retry, short delays and an optional privacy
 * experiment. It then runs the task to completion with `runBlocking`. Each test reads the recorded
 * request kinds on the server to count attempts, including the extra attempt that the
 * network-error step makes once it has waited for connectivity. The cases cover success, a privacy
 * request sent first, recovery from server errors, a refused request, and failure when no network
 * appears.
 */
package com.unity3d.services.core.domain.task

import android.content.Context
import android.net.ConnectivityManager
import com.unity3d.services.ads.token.TokenStorage
import com.unity3d.services.core.configuration.ConfigServer
import com.unity3d.services.core.configuration.Configuration
import com.unity3d.services.core.configuration.Experiments
import com.unity3d.services.core.configuration.PrivacyConfigStorage
import com.unity3d.services.core.domain.ISDKDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InitializeStateConfigWithLoaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Both dispatchers map to the standard coroutine pools, so the task really runs off the test
     * thread while `runBlocking` waits for it.
     */
    private val dispatchers = object : ISDKDispatchers {
        override val default = Dispatchers.Default
        override val io = Dispatchers.IO
    }

    private fun load(server: ConfigServer, maxRetries: Int = 1, privacy: Boolean = false): Result<Configuration> {
        val config = Configuration().apply {
            configUrl = server.url
            this.maxRetries = maxRetries
            // The small retry delay and network-error timeout keep the retry and no-network cases
            // quick.
            retryDelay = 10
            networkErrorTimeout = 300
            experiments = Experiments(privacy)
        }
        return runBlocking {
            InitializeStateConfigWithLoader(dispatchers, InitializeStateNetworkError(context)).doWork(
                InitializeStateConfigWithLoader.Params(config)
            )
        }
    }

    @Test
    fun loadsSavesAndKeepsToken() = ConfigServer().use { server ->
        val token = load(server).getOrThrow().unifiedAuctionToken!!
        // A successful load also stores the auction token for init and writes the configuration
        // file under the temp directory.
        assertEquals(token, TokenStorage.getInitToken())
        assertTrue(File(System.getProperty("java.io.tmpdir"), "UnityAdsConfiguration.json").readText().contains(token))
        // With no privacy experiment, exactly one request is made, and it is of the token kind.
        assertEquals(listOf("token"), server.requests)
    }

    @Test
    fun privacyRequestGoesFirstWhenEnabled() = ConfigServer().use { server ->
        assertTrue(load(server, privacy = true).isSuccess)
        // With the privacy experiment on, the privacy request comes before the token request, and
        // its `permitted` flag is stored.
        assertEquals(listOf("privacy", "token"), server.requests)
        assertEquals(true, PrivacyConfigStorage.getInstance().privacyConfig!!.getBoolean("permitted"))
    }

    @Test
    fun serverErrorsAreRetriedThenOneMoreTryAfterNetwork() {
        ConfigServer(503).use { server ->
            assertTrue(load(server).isSuccess)
            // One 503 then success with maxRetries = 1: the first request fails, and the single
            // retry succeeds, for 2 requests.
            assertEquals(2, server.requests.size)
        }
        ConfigServer(503, 503).use { server ->
            assertTrue(load(server).isSuccess)
            // Two 503s use up the one retry. The network-error step then makes one more request,
            // which succeeds, for 3 in total.
            assertEquals(3, server.requests.size)
        }
    }

    @Test
    fun refusalEndsRetriesAndFailsAfterTheLastTry() = ConfigServer(400, 400).use { server ->
        val error = load(server, maxRetries = 5).exceptionOrNull()
        assertTrue(error is InitializationException)
        assertEquals("NetworkConfigRequest: Configuration request refused: HTTP 400 400", error!!.message)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun failsWhenNoNetworkComes() = ConfigServer(503, 503).use { server ->
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("NetworkConfigRequest: No connected events within the timeout!",
            load(server).exceptionOrNull()!!.message)
        assertEquals(2, server.requests.size)
    }
}
