/*
 * Maps stored integer night-mode settings to enum constants and applies the selected mode as
 * AppCompat's default night mode.
 */
package com.garvelin.cast.webvideo

import androidx.appcompat.app.AppCompatDelegate
import unnamed.getNightMode

enum class NightMode(val value: Int) {
    SYSTEM(0),
    DARK(1),
    LIGHT(2);


    companion object NightModeHelper {
        /**
         * Unknown values fall back to SYSTEM, so fromValue(5) returns SYSTEM, just as fromValue(0)
         * does.
         */
        fun fromValue(value: Int): NightMode {
            return when (value) {
                SYSTEM.value -> SYSTEM
                LIGHT.value -> LIGHT
                DARK.value -> DARK
                else -> SYSTEM
            }
        }

        /**
         * Reads the setting through getNightMode on each call, so a changed setting takes effect
         * the next time this runs.
         */
        fun applyNightMode() {
            when (getNightMode()) {
                SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }
}
