// Stand-in for Unity Ads' coroutine dispatchers.
package com.unity3d.services.core.domain

import kotlinx.coroutines.CoroutineDispatcher

interface ISDKDispatchers {
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}
