// Stand-in for the Criteo SDK's remote-log body: a context and the records under "errors".
package com.criteo.publisher.logging

import com.squareup.moshi.JsonClass

/**
 * Moshi writes logRecords under that name here; the Criteo SDK writes "errors".
 */
@JsonClass(generateAdapter = true)
data class RemoteLogRecords(val context: RemoteLogContext, val logRecords: List<RemoteLogRecord>) {

    @JsonClass(generateAdapter = true)
    data class RemoteLogContext(
        val version: String,
        val bundleId: String,
        val deviceId: String?,
        val sessionId: String,
        val profileId: Int,
        val exception: String?,
        val logId: String?,
        val deviceOs: String?
    )

    @JsonClass(generateAdapter = true)
    data class RemoteLogRecord(val level: RemoteLogLevel, val messages: List<String>)

    enum class RemoteLogLevel { DEBUG, INFO, WARNING, ERROR }
}
