// Stand-in for the Criteo SDK's user part of a bid request (its generated adapter reflects on the
// defaults constructor).
package com.criteo.publisher.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
    val deviceId: String?,
    val uspIab: String?,
    val uspOptout: String?,
    val ext: Map<String, Any>,
    val deviceIdType: String = "gaid",
    val deviceOs: String = "android"
)
