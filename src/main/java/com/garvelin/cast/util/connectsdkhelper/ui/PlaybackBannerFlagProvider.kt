/*
 * Supplies the Boolean that gates the playback control banner.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import unnamed.RemoteConfig

// Uses the remote flag when set, otherwise picks randomly
internal object PlaybackBannerFlagProvider : () -> Boolean {
    override fun invoke(): Boolean {
        val config = RemoteConfig.getInstance()
        // If getInstance returns null, isEnabled is null and the random branch runs.
        val isEnabled = config?.getString("playback_control_banner_android")
        return if (isEnabled.isNullOrBlank()) {
            RemoteConfig.getRandom().nextBoolean()
        } else {
            // toBoolean is true only for "true" in any letter case, so a value such as "yes"
            // yields false.
            isEnabled.toBoolean()
        }
    }
}
