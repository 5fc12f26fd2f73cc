/*
 * Builds the envelope request URL for a LiveRampIdProvider, decides whether a request may be sent,
 * and fetches and parses the envelope. envelopeRefreshUrl yields the URL that sendApiRequest loads
 * on its own thread, and the parsed envelope or null comes back through completeAction. The URL
 * reads the provider's host, placementId and liveRampId plus the shared targeting data and privacy
 * preferences each time it is read.
 */
package com.renlarix.sdk.identity.impl

import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.RenlaRixTargetingData
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.crypto.Crypto
import com.renlarix.sdk.identity.ExtendedUserIdService
import com.renlarix.sdk.logDebug
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

val LiveRampIdProvider.envelopeRefreshUrl: String
    get() {
        var url = "https://${host}/api/identity/envelope"
        var urlParams: String = "?pid=${placementId}"

        val liveRampId = this.liveRampId

        // An existing liveRampId switches to the /refresh path and sends its first uid; otherwise
        // the email and phone are sent as hashes, so an email alone adds three it=4 pairs (SHA-1,
        // SHA-256, MD5, in that order).
        if (liveRampId != null) {
            url += "/refresh"
            urlParams += "&it=19"
            // Reads uids[0], so a liveRampId with an empty uids list throws here.
            urlParams += "&iv=${liveRampId.uids[0].id}"
        } else {
            RenlaRixTargetingData.email?.let {
                urlParams += "&it=4&iv=${Crypto.sha1(it)}"
                urlParams += "&it=4&iv=${Crypto.sha256(it)}"
                urlParams += "&it=4&iv=${Crypto.md5(it)}"
            }
            RenlaRixTargetingData.phoneNumber?.let {
                urlParams += "&it=11&iv=${Crypto.sha1(it)}"
            }
        }
        // At most one consent pair is added: the IAB string wins, and the US privacy string is
        // used only when the IAB string is null.
        RenlaRix.getPrivacyPreferences()?.let { privacyPreferences ->
            if (privacyPreferences.iabConsentString != null) {
                urlParams += "&ct=4&cv=${privacyPreferences.iabConsentString}"
            } else if (privacyPreferences.usPrivacyConsentString != null) {
                urlParams += "&ct=3&cv=${privacyPreferences.usPrivacyConsentString}"
            }
        }

        return url + urlParams
    }

/**
 * Returns false when limit tracking is on or when both phone number and email are null or blank;
 * one non-blank value is enough, and liveRampId is not considered.
 */
fun LiveRampIdProvider.isAllowedToSendRequest(): Boolean {
    if (RenlaRixSettings.isLimitTrackingEnabled()) {
        return false
    }

    val cannotSendRequest = (RenlaRixTargetingData.phoneNumber.isNullOrBlank() &&
            RenlaRixTargetingData.email.isNullOrBlank())

    if (cannotSendRequest) {
        return false
    }
    return true
}

fun LiveRampIdProvider.sendApiRequest(
        url: String,
        completeAction: (String?) -> Unit
) {
    // Each outcome, including a thrown exception, reaches completeAction through
    // ExtendedUserIdService.runOnUiThread rather than on this thread.
    Thread {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("accept", "application/json")
            connection.setRequestProperty("Origin", origin)
            var response: String? = null
            try {
                response = connection.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Throwable) {
                // A failed read leaves response null, and any error body is only logged.
                val errorStream = connection.errorStream
                if (errorStream == null) {
                    logDebug("Can't update LiveRamp envelope due to network error: ${e.message}")
                } else {
                    val errorText = errorStream.bufferedReader().use { it.readText() }
                    logDebug("Can't update LiveRamp envelope due to network error with status code ${connection.responseCode} and message: $errorText")
                }
            }
            // responseCode is read again after a failed read; if that throws, the outer catch
            // reports null.
            logDebug("Received LiveRamp envelope: $response with status code: ${connection.responseCode}")
            response?.let { responseJson ->
                // A reply without an envelope gives completeAction(null), as a network error does.
                val envelope = getEnvelopeFromJson(responseJson)
                ExtendedUserIdService.runOnUiThread {
                    completeAction(envelope)
                }
            } ?: ExtendedUserIdService.runOnUiThread {
                completeAction(null)
            }
        } catch (e: Throwable) {
            StabilityHelper.logException(this, e)
            ExtendedUserIdService.runOnUiThread {
                completeAction(null)
            }
        }
    }.start()
}

/**
 * Returns null for a blank body, a body without an envelope field, or text JSONObject cannot
 * parse; errors are logged, not thrown.
 */
private fun getEnvelopeFromJson(json: String): String? {
    return try {
        if (json.isBlank()) return null
        val envelopeObject = JSONObject(json)
        if (envelopeObject.has("envelope")) {
            envelopeObject.getString("envelope")
        } else null
    } catch (e: Throwable) {
        StabilityHelper.logException("getEnvelopeFromJson", e)
        null
    }
}
