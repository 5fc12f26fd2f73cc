// Stand-in for the Criteo SDK's log message (its generated adapter reflects on the defaults constructor).
package com.criteo.publisher.logging

import android.util.Log
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LogMessage(
    val level: Int = Log.INFO,
    val message: String?,
    val throwable: Throwable? = null,
    val logId: String? = null
)
