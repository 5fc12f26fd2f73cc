package com.renlarix.sdk.internal

import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences

/**
 *  Represents request for bidding token generation.
 *  [privacyPreferences] - non-device/network related preferences, may contain consent strings for bid request.
 *  Note: it should contain only preferences that should be encoded into bid token. All other preferences
 *  that were set before on gather tokens request will be added to request automatically.
 */
data class RenlaRixBiddingTokenRequest(
    val privacyPreferences: RenlaRixPrivacyPreferences,
    val isTestMode: Boolean
)
