/*
 * Demonstrates the configuration loader against a local server that answers 503 twice, printing
 * the requests it saw and the result instead of asserting on them.
 */
package com.unity3d.services.core.domain.task

import com.unity3d.services.core.configuration.ConfigServer
import com.unity3d.services.core.configuration.Configuration
import com.unity3d.services.core.domain.ISDKDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Run: mvn -B -q test -Dtest=UnityConfigExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner::class)
class UnityConfigExample {
    @Test
    fun loadWithRetries() = ConfigServer(503, 503).use { server ->
        val config = Configuration().apply { configUrl = server.url; retryDelay = 200; maxRetries = 3 }
        val dispatchers = object : ISDKDispatchers {
            override val default = Dispatchers.Default
            override val io = Dispatchers.IO
        }
        println("Loading the configuration from ${server.url}; the server answers 503 twice")
        // `runBlocking` keeps the test thread waiting until the suspend task finishes, so the
        // printout below sees the final result.
        val result = runBlocking {
            InitializeStateConfigWithLoader(dispatchers, InitializeStateNetworkError(RuntimeEnvironment.getApplication()))
                .doWork(InitializeStateConfigWithLoader.Params(config))
        }
        // The token is read with a null-safe call because a failed load has no configuration.
        println("Requests: ${server.requests}; loaded: ${result.isSuccess}, token ${result.getOrNull()?.unifiedAuctionToken}")
    }
}
