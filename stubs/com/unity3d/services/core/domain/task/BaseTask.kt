// Stand-in for Unity Ads' init tasks: BaseTask and its params, InitializationException, and
// InitializeStateNetworkError, which waits up to the configuration's networkErrorTimeout for a network.
package com.unity3d.services.core.domain.task

import android.content.Context
import android.net.ConnectivityManager
import com.unity3d.services.core.configuration.Configuration
import com.unity3d.services.core.configuration.ErrorState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

interface BaseParams

interface BaseTask<P : BaseParams, R> {
    suspend fun doWork(params: P): R

    suspend operator fun invoke(params: P): R = doWork(params)
}

class InitializationException(errorState: ErrorState, originalException: Exception, config: Configuration) :
    Exception("$errorState: ${originalException.message}", originalException)

class InitializeStateNetworkError(private val context: Context) : BaseTask<InitializeStateNetworkError.Params, Result<Unit>> {

    @Suppress("DEPRECATION")
    override suspend fun doWork(params: Params): Result<Unit> = runCatching {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        withTimeout(params.config.networkErrorTimeout) {
            while (connectivity?.activeNetworkInfo?.isConnected != true) delay(100)
        }
    }

    data class Params(val config: Configuration) : BaseParams
}
