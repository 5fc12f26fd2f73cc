// Stand-in for Unity Ads' retry helper: runs block up to retries + 1 times, waiting retryDelay
// (times scalingFactor after each wait) in between; an AbortRetryException ends the retries and is
// thrown; when every attempt failed, fallbackException is thrown.
package com.unity3d.services.core.extensions

import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

class AbortRetryException(reason: String) : Exception(reason)

suspend fun <T> withRetry(
    retryDelay: Long,
    retries: Int,
    scalingFactor: Double,
    fallbackException: Throwable,
    block: suspend (retryCount: Int) -> T
): T {
    var wait = retryDelay
    for (attempt in 0..retries) {
        try {
            return block(attempt)
        } catch (e: AbortRetryException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (attempt == retries) break
        }
        delay(wait)
        wait = (wait * scalingFactor).toLong()
    }
    throw fallbackException
}
