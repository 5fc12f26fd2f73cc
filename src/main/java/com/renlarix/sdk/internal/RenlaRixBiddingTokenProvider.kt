/*
 * Produces a bidding token by building a JSON object from the request and SDK-wide settings,
 * gzip-compressing it and Base64-encoding it. getToken does this on the SDK handler after
 * initialising services and after the advertising ID callback, then reports the token or an error
 * message to the listener. buildJsonObjectWithRequest assembles the object using
 * mergePrivacyPreferences, which combines the request's preferences with those stored in RenlaRix.
 */
package com.renlarix.sdk.internal

import android.content.Context
import android.util.Base64
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.Utils
import com.renlarix.sdk.mraid.MraidAdRenderer
import com.renlarix.sdk.omid.OmidService
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences
import com.renlarix.sdk.privacy.getAdvertisingIdInfo
import com.renlarix.sdk.telemetry.NetworkHelpers
import com.renlarix.sdk.vast.VastAdRenderer
import org.json.JSONArray
import org.json.JSONObject

class RenlaRixBiddingTokenProvider {

    companion object {

        @JvmStatic
        fun getToken(
                request: RenlaRixBiddingTokenRequest,
                context: Context,
                listener: TokenGeneratorListener
        ) {
            // getToken returns at once; the outcome arrives only through the listener.
            Utils.getHandler().post {
                RenlaRix.initSdkServices(context)

                // The token is built inside this callback, so nothing is reported until it runs;
                // its two values are ignored.
                context.getAdvertisingIdInfo { _: String, _: Boolean ->
                    try {
                        // Any throw while building, compressing or encoding becomes
                        // onTokenGenerationFailed carrying the error message.
                        val tokenString = buildJsonObjectWithRequest(request).toString()
                        val gzipTokenBytes = NetworkHelpers.toGzipByteArray(tokenString)
                        val base64Token = Base64.encodeToString(gzipTokenBytes, Base64.NO_WRAP)
                        listener.onTokenGenerated(base64Token)
                    } catch (error: Throwable) {
                        listener.onTokenGenerationFailed(
                                "Failed to generate token with internal error: ${error.message}"
                        )
                    }
                }
            }
        }

        @JvmSynthetic
        internal fun buildJsonObjectWithRequest(request: RenlaRixBiddingTokenRequest): JSONObject {
            val token = JSONObject()
            val mergedPrivacyPreferences = mergePrivacyPreferences(request.privacyPreferences)

            val imp = JSONArray().apply {
                put(JSONObject().apply {
                    put("displaymanager", "mfx")
                    put("displaymanagerver", RenlaRix.getSdkVersion())
                    put("banner", JSONObject().apply {
                        put("api", JSONArray(MraidAdRenderer.getSupportedApiFrameworks().map { it.value }))
                    })
                    put("video", JSONObject().apply {
                        put("api", JSONArray(MraidAdRenderer.getSupportedApiFrameworks().map { it.value }))
                        put("protocols", JSONArray(VastAdRenderer.getSupportedProtocols().map { it.value }))
                    })
                })
            }
            token.put("imp", imp)

            // device is present only when limit tracking is on, and then holds lmt alone.
            if (RenlaRixSettings.isLimitTrackingEnabled()) {
                token.put("device", JSONObject().apply {
                    put("lmt", 1)
                })
            }

            // With a blank US privacy string and no COPPA flag, regs stays empty and is left out
            // of the token.
            val regs = JSONObject()
            if (!mergedPrivacyPreferences.usPrivacyConsentString.isNullOrBlank()) {
                regs.put("ext", JSONObject().apply {
                    put("us_privacy", mergedPrivacyPreferences.usPrivacyConsentString)
                })
            }
            if (mergedPrivacyPreferences.isSubjectToCoppa) {
                regs.put("coppa", 1)
            }
            if (regs.length() > 0) {
                token.put("regs", regs)
            }

            if (!mergedPrivacyPreferences.iabConsentString.isNullOrBlank()) {
                token.put("user", JSONObject().apply {
                    put("ext", JSONObject().apply {
                        put("consent", mergedPrivacyPreferences.iabConsentString)
                    })
                })
            }

            // Keep an already added consent entry in user.ext
            token.put("user", (token.optJSONObject("user") ?: JSONObject()).apply {
                // omidpn and omidpv are always written, so user.ext is present in every token even
                // without consent.
                put("ext", (optJSONObject("ext") ?: JSONObject()).apply {
                    put("omidpn", OmidService.getOmidPartner().getName())
                    put("omidpv", OmidService.getOmidPartner().getVersion())
                })
            })

            // test is always present, 1 in test mode and 0 otherwise.
            token.put("test", if (request.isTestMode) 1 else 0)

            return token
        }

        /**
         * Each consent string takes the request's value when non-blank, else the stored value when
         * non-blank, else stays unset. The COPPA and GDPR flags are ORed, so request false with
         * stored true gives true.
         */
        private fun mergePrivacyPreferences(preferences: RenlaRixPrivacyPreferences): RenlaRixPrivacyPreferences {
            val fallbackPreferences: RenlaRixPrivacyPreferences = RenlaRix.getPrivacyPreferences()
            val mergedBuilder = RenlaRixPrivacyPreferences.Builder()

            // Legal
            if (!preferences.iabConsentString.isNullOrBlank()) {
                mergedBuilder.setIabConsentString(preferences.iabConsentString)
            } else if (!fallbackPreferences.iabConsentString.isNullOrBlank()) {
                mergedBuilder.setIabConsentString(fallbackPreferences.iabConsentString)
            }
            if (!preferences.usPrivacyConsentString.isNullOrBlank()) {
                mergedBuilder.setUsPrivacyConsentString(preferences.usPrivacyConsentString)
            } else if (!fallbackPreferences.usPrivacyConsentString.isNullOrBlank()) {
                mergedBuilder.setUsPrivacyConsentString(fallbackPreferences.usPrivacyConsentString)
            }
            mergedBuilder.setSubjectToCoppa(preferences.isSubjectToCoppa || fallbackPreferences.isSubjectToCoppa)
            mergedBuilder.setSubjectToGdpr(preferences.isSubjectToGdpr || fallbackPreferences.isSubjectToGdpr)

            return mergedBuilder.build()
        }
    }
}
