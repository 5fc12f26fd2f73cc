package com.renlarix.sdk.privacy

import android.content.Context
import com.renlarix.sdk.RenlaRixSettings

// Stand-in for the ad SDK's advertising-id lookup. No ad-id service is on this device, so it
// answers with what the settings hold (no id, tracking as set).
fun Context.getAdvertisingIdInfo(callback: (String, Boolean) -> Unit) {
    callback(RenlaRixSettings.getAdvertisingId() ?: "", RenlaRixSettings.isLimitTrackingEnabled())
}
