/*
 * Runs media-control tasks for a cast session through one shared instance: a self-rescheduling
 * slideshow timer, TV vendor detection from a DLNA service description, playlist stepping,
 * registration of a receiver for notification actions, and a wake-lock decision. Each of them
 * reaches session state through the companion's lazily created CastSessionManager. The slide timer
 * reads lastSlideTime but never writes it, so the class depends on callers setting that field. The
 * receiver is held in playingReceiver: register creates it at most once, and unregister clears it
 * so a later register builds a fresh one.
 */
package com.garvelin.cast.util.connectsdkhelper.control

import android.app.PendingIntent
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.annotation.UiThread
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import io.reactivex.schedulers.Schedulers
import unnamed.ApplicationInformationInterface
import unnamed.AppUtils
import unnamed.AppConfig
import unnamed.DozeSettings
import unnamed.MediaInfo
import unnamed.PlaylistMedia
import unnamed.ServiceDescription

class MediaControlHelper private constructor() {
    private var playingReceiver: PlayingBroadcastReceiver? = null
    /**
     * Resolves to the simple class name of the companion object, not of this class.
     */
    private val tag by lazy { Companion.javaClass.simpleName }
    /**
     * Epoch milliseconds used by the slide timer. The initial -1 makes the first elapsed check
     * pass, because -1 + timeout * 1000 is always below the current time.
     */
    @JvmField
    var lastSlideTime: Long = -1
    /**
     * Each call starts one coroutine on the main dispatcher. That coroutine either advances the
     * slide or calls this method again, so polling continues every ~5 seconds until the media
     * stops, is not an image, or a next slide has been requested.
     */
    fun checkIfItShouldLoadNextImage() {
        Log.i(tag, "SLIDE: checkIfItShouldLoadNextImage")
        CoroutineScope(Dispatchers.Main).launch {
            delay(5001L)
            if (!mediaHelper.isMediaActive() || mediaHelper.getMediaInfo2()?.type != MediaInfo.MediaType.IMAGE) {
                Log.i(tag, "SLIDE: not an image or not playing, not going to check slide timeout")
                return@launch
            }
            Log.i(tag, "SLIDE: going to check slide timeout")
            val isSlideShowActive = mediaHelper.getHost().isSlideShowActive()
            // The timeout is in seconds and defaults to 5 when the preference is unset.
            val slideTimeout = DozeSettings.getPreferences(mediaHelper.getAppContext()).getInt(
                "pref.slide.timeout",
                5
            )
            val slideEnabled = DozeSettings.getPreferences(mediaHelper.getAppContext()).getBoolean("pref.slide.enabled", false)
            // Advancing happens if either the host reports an active slideshow or the user
            // preference enables it.
            if (isSlideShowActive || slideEnabled) {
                Log.i(tag, "SLIDE: going to check timeout of $slideTimeout")
                // For example, with a timeout of 5, lastSlideTime = 10,000 and now = 14,000,
                // 15,000 < 14,000 is false, so the timer waits another round; at now = 15,001 it
                // advances.
                if (lastSlideTime + slideTimeout * 1000 < System.currentTimeMillis()) {
                    Log.i(tag, "SLIDE: slide ready for next")
                    val hasNextSlide = hasNextSlide()
                    if (this@MediaControlHelper.hasNextSlide()) {
                        Log.i(tag, "SLIDE: slide has next $hasNextSlide")
                        // The flag passed on is the host's slideshow state, not the preference.
                        // Polling ends here whether or not a next slide existed.
                        instance.playNext(isSlideShowActive)
                    }
                    Log.i(tag, hasNextSlide.toString() + "")
                } else {
                    Log.i(
                        tag,
                        "SLIDE: slide not ready for next " + slideTimeout + " : " + System.currentTimeMillis() + " : " + lastSlideTime
                    )
                    // Not yet elapsed, so the check is rescheduled and waits another 5001 ms
                    // first.
                    checkIfItShouldLoadNextImage()
                }
            } else {
                Log.i(
                    tag,
                    "SLIDE:not a slide show, checking again in case the option changes " + isSlideShowActive + ":" + slideEnabled
                )
                checkIfItShouldLoadNextImage()
            }
        }
    }

    /**
     * Returns the first vendor from the list that appears in the connected device's DLNA
     * description. It returns null when there is no device, no DLNA service, no description or no
     * match.
     */
    fun detectTvManufacturer(): String? {
        val session = CastSessionManager.getInstance(null)
        val device = session.getDevice()
        if (device != null) {
            val dlnaService = device.getServiceByName("DLNA")
            if (dlnaService != null) {
                val sd = dlnaService.getServiceDescription()
                if (sd != null) {
                    // Order matters because matching is by substring and the first hit wins. If a
                    // description mentions both "sony" and "lg", the result is "sony", since it
                    // comes earlier in the list.
                    val vendors = arrayOf(
                        "samsung",
                        "panasonic",
                        "vestel",
                        "tcl",
                        "philips",
                        "admiral",
                        "audiovox",
                        "condor",
                        "coby",
                        "daewoo",
                        "emerson",
                        "goldstar",
                        "hisense",
                        "hitachi",
                        "jvc",
                        "magnavox",
                        "philco",
                        "pioneer",
                        "polaroid",
                        "proscan",
                        "rca",
                        "sansui",
                        "seiki",
                        "sharp",
                        "sony",
                        "sylvania",
                        "telefunken",
                        "toshiba",
                        "westinghouse",
                        "xbox 360",
                        "xbox one",
                        "rockchip",
                        "ipi",
                        "sunplus",
                        "waxrain",
                        "wdtv",
                        "lg"
                    )
                    var index = 0
                    var detected: String? = null
                    // The loop stops at the first non-null match or after the last vendor.
                    while (TextUtils.isEmpty(detected) && index < vendors.size) {
                        detected = matchManufacturer(
                            vendors[index],
                            sd
                        )
                        index++
                    }
                    return detected
                }
            }
        }
        return null
    }

    /**
     * False unless the current media is a PlaylistMedia, so single items never report a next
     * slide.
     */
    suspend fun hasNextSlide(): Boolean {
        var hasNext = false
        val mediaInfo = mediaHelper.getMediaInfo2()
        if (mediaInfo is PlaylistMedia) {
            hasNext = mediaInfo.hasNext()
        }
        return hasNext
    }

    suspend fun hasPreviousSlide(): Boolean {
        var hasPrevious = false
        val mediaInfo = mediaHelper.getMediaInfo2()
        if (mediaInfo is PlaylistMedia) {
            hasPrevious = mediaInfo.hasPrevious()
        }
        return hasPrevious
    }

    /**
     * Does nothing for non-playlist media and passes the flag straight to the playlist.
     */
    suspend fun playNext(updateSlideTimeIfFailed: Boolean) {
        val mediaInfo = mediaHelper.getMediaInfo2()
        if (mediaInfo is PlaylistMedia) {
            mediaInfo.playNext(updateSlideTimeIfFailed)
            Log.i(tag, "Slide: Playlist: played next")
        }
    }

    suspend fun playPrevious() {
        val mediaInfo = mediaHelper.getMediaInfo2()
        if (mediaInfo is PlaylistMedia) {
            mediaInfo.playPrevious()
            Log.i(tag, "Slide: Playlist: played previous")
        }
    }


    /**
     * The null check makes repeated calls harmless: only the first registers, until
     * unregisterPlaybackReceiver clears the field. The receiver is registered on the given
     * service, so the same service must later unregister it.
     */
    fun registerPlaybackReceiver(mediaNotificationService: MediaNotificationService) {
        if (playingReceiver == null) {
            playingReceiver = PlayingBroadcastReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.garvelin.cast.back")
            intentFilter.addAction("com.garvelin.cast.play")
            intentFilter.addAction("com.garvelin.cast.fastforward")
            intentFilter.addAction("com.garvelin.cast.stop")
            intentFilter.addAction("com.garvelin.cast.rewind")
            intentFilter.addAction("com.garvelin.cast.playtoggle")
            intentFilter.addAction("com.garvelin.cast.pause")
            intentFilter.addAction("com.garvelin.cast.forward")
            // From API 33 a receiver of app-only actions is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mediaNotificationService.registerReceiver(playingReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                mediaNotificationService.registerReceiver(playingReceiver, intentFilter)
            }
        }
    }
    @UiThread
    suspend fun shouldKeepWakeLock(): Boolean {
        var shouldKeep = true
        val serving = applicationInfo.isServingContent()
        // The Single is subscribed on the IO scheduler and awaited, so this function suspends
        // instead of blocking the calling thread.
        val servingStuffNow = applicationInfo.getServingContentSingle().subscribeOn(Schedulers.io()).await()
        val connectedService = hasConnectedService()
        val mediaInfo = mediaHelper.getMediaInfo2()
        // Parsed as isKorzEnabled() || (mediaInfo != null && mediaInfo.live).
        val isKorz = mediaHelper.isKorzEnabled() || mediaInfo != null && mediaInfo.live
        val notificationServiceRunning = MediaNotificationHelper.isRunning()
        if (!servingStuffNow) {
            if (!serving && !connectedService && !isKorz && !notificationServiceRunning) {
                shouldKeep = false
            }
        }
        if (!shouldKeep) {
            Log.i(
                tag,
                "Don't keep wake lock " + servingStuffNow + ":" + serving + ":" + connectedService + ":" + isKorz + ":" + notificationServiceRunning
            )
        }
        return shouldKeep
    }

    /**
     * The && short-circuits: the suppression setting is read only after shouldKeepWakeLock returns
     * true.
     */
    suspend fun shouldShowBatteryWarning(): Boolean {
        return (shouldKeepWakeLock()
                && !AppConfig.isBatteryWarningSuppressed(
            AppUtils.getApplication().context
        ))
    }

    /**
     * Safe to call when nothing is registered. The field is always reset, so the next register
     * call creates a new receiver.
     */
    fun unregisterPlaybackReceiver(mediaNotificationService: MediaNotificationService) {
        with(playingReceiver) {
            if (this != null)
                mediaNotificationService.unregisterReceiver(this)
        }
        playingReceiver = null
    }

    /**
     * Lowercasing with Locale.ROOT keeps the comparison independent of the device language. A null
     * field never matches.
     */
    private fun containsIgnoreCase(checkString: String, inThis: String?): Boolean {
        return inThis != null && inThis.lowercase(Locale.ROOT)
            .contains(checkString.lowercase(Locale.ROOT))
    }

    /**
     * Checks manufacturer, model name, model description and friendly name in that order, and
     * returns the vendor string itself on any hit.
     */
    private fun matchManufacturer(
        vendor: String,
        sd: ServiceDescription
    ): String? {
        if (containsIgnoreCase(vendor, sd.manufacturer)) {
            return vendor
        } else if (containsIgnoreCase(vendor, sd.modelName)) {
            return vendor
        } else if (containsIgnoreCase(
                vendor,
                sd.modelDescription
            )
        ) {
            return vendor
        } else if (containsIgnoreCase(
                vendor,
                sd.friendlyName
            )
        ) {
            return vendor
        }
        return null
    }

    /**
     * Returns true if there is a device connected and at least one of its services is ready (isReady())
     */
    private fun hasConnectedService(): Boolean {
        if (mediaHelper.isConnected()) {
            val connectedDevice = mediaHelper.getDevice()
            // Returns at the first ready service, so one ready service is enough.
            for (service in connectedDevice.services) {
                if (service.isReady()) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * The application object serves as the information source and is also the argument for
         * creating mediaHelper below.
         */
        private val applicationInfo: ApplicationInformationInterface by lazy {
            AppUtils.getApplication()
        }

        /**
         * This is the only place the private constructor is called, so every use of instance
         * shares one object and its receiver and lastSlideTime.
         */
        val instance: MediaControlHelper by lazy {
            MediaControlHelper()
        }

        private val mediaHelper: CastSessionManager by lazy {
            CastSessionManager.getInstance(applicationInfo)
        }

        /**
         * From API 23 the flags add FLAG_MUTABLE to FLAG_UPDATE_CURRENT. FLAG_UPDATE_CURRENT keeps
         * an existing matching PendingIntent but replaces its extras.
         */
        val pendingIntentFlags: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
    }
}
