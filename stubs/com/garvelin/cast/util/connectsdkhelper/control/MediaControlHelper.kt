/*
 * Stand-in for the app's media control helper (control/MediaControlHelper.kt, issue
 * [notification]'s; delete this when that file joins the build): the members the player screens
 * call, with no playlist to step through and no battery warning.
 */
package com.garvelin.cast.util.connectsdkhelper.control

class MediaControlHelper private constructor() {
    suspend fun hasNextSlide(): Boolean = false

    suspend fun hasPreviousSlide(): Boolean = false

    suspend fun playNext(updateSlideTimeIfFailed: Boolean) {}

    suspend fun playPrevious() {}

    suspend fun shouldShowBatteryWarning(): Boolean = false

    companion object {
        val instance: MediaControlHelper by lazy { MediaControlHelper() }
    }
}
