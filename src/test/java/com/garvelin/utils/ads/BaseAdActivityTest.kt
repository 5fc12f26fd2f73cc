/*
 * Checks when tryShowInterstitial shows an ad on the player screen, by writing the ad preferences
 * around each call: session count, session start, last interstitial time and the ads-removed flag.
 * start builds the screen and idles the looper, adReady reads its private interstitial through
 * reflection, and trigger counts each run of the after-ad action in actions. After a shown ad the
 * action runs on a later looper pass, so tests idle before counting.
 */
package com.garvelin.utils.ads

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity
import com.applovin.mediation.MaxError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AdPreferences
import unnamed.GDPRUtils
import unnamed.RemoteConfig

/** The interstitial rules of BaseAdActivity, on the player screen (created; no media needed for its ads). */
@RunWith(RobolectricTestRunner::class)
class BaseAdActivityTest {
    companion object {
        fun start(): PlayingActivity = Robolectric.buildActivity(PlayingActivity::class.java).create().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(AdPreferences.PREFERENCES, Context.MODE_PRIVATE)
    private val now get() = System.currentTimeMillis()
    private var actions = 0

    @Before
    fun settle() {
        // a release build: interstitials load there too
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        GDPRUtils.setGdprApplies(context, false)
        // no Amazon request (it waits a second before the load)
        GDPRUtils.initialized = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null ad counts as not ready.
     */
    private fun PlayingActivity.adReady() = BaseAdActivity::class.java.getDeclaredMethod("getInterstitialAd")
        .run { isAccessible = true; (invoke(this@adReady) as com.applovin.mediation.ads.MaxInterstitialAd?)?.isReady == true }

    private fun PlayingActivity.trigger(triggerId: Int = 0) = tryShowInterstitial("test", { actions++ }, triggerId)

    @Test
    fun firstSessionWaitsThenShowsAndRunsTheActionAfterHide() {
        val screen = start()
        assertTrue(screen.adReady())
        assertFalse(screen.trigger())
        // 300001 ms is one millisecond past five minutes into the first session, so the same call
        // now shows.
        prefs.edit().putLong("session_start", now - 300001).apply()
        assertTrue(screen.trigger())
        assertEquals(0, actions)
        idle()
        assertEquals(1, actions)
        assertTrue(AdPreferences(context).lastInterstitialTime >= now - 1000)
    }

    @Test
    fun intervalBetweenInterstitialsWithPreloadNearTheDueTime() {
        // A later session whose last ad was 180001 ms ago, just past the three minutes the
        // interval needs, so this trigger shows.
        prefs.edit().putInt("sessions", 5).putLong("session_start", 1L).putLong("last_interstitial", now - 180001).apply()
        val screen = start()
        screen.trigger()
        idle()
        // shown: the ad is used up, and the next one is not due for the interval
        assertEquals(1, actions)
        assertFalse(screen.adReady())
        // 30 s after the last ad, with 150 s to wait, nothing shows and no ad is loaded; at 120 s,
        // with 60 s left, the trigger still fails but the next ad is loaded ahead.
        prefs.edit().putLong("last_interstitial", now - 180000 + 150000).apply()
        assertFalse(screen.trigger())
        idle()
        assertFalse(screen.adReady())
        prefs.edit().putLong("last_interstitial", now - 180000 + 60000).apply()
        assertFalse(screen.trigger())
        idle()
        assertTrue(screen.adReady())
        prefs.edit().putLong("last_interstitial", now - 180001).apply()
        assertTrue(screen.trigger())
    }

    @Test
    fun laterSessionWaitsForTheDelayUnlessSuppressed() {
        prefs.edit().putInt("sessions", 2).putLong("last_interstitial", 1L).apply()
        val screen = start()
        // Without a past session start the later session's delay still holds; the remote
        // suppression flag then lets the same call show.
        assertFalse(screen.trigger())
        context.getSharedPreferences(RemoteConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("android_interstitial_suppressed", "true").apply()
        assertTrue(screen.trigger())
    }

    @Test
    fun displayFailureRunsTheActionOnce() {
        prefs.edit().putInt("sessions", 2).putLong("session_start", 1L).putLong("last_interstitial", 0L).apply()
        val screen = start()
        assertTrue(screen.trigger())
        // The failure callback runs the action at once, and the idle after must not run it again.
        BaseAdActivity.InterstitialListener(screen).onAdDisplayFailed(null, MaxError(-1, "failed"))
        assertEquals(1, actions)
        idle()
        assertEquals(1, actions)
    }

    @Test
    fun staleTriggerRemovedAdsOrUnsettledConsentShowNothing() {
        prefs.edit().putInt("sessions", 2).putLong("session_start", 1L).putLong("last_interstitial", 0L).apply()
        val screen = start()
        // Each of these alone stops the ad: a trigger id other than 0, the ads-removed flag, or
        // cleared consent preferences.
        assertFalse(screen.trigger(triggerId = 1))
        prefs.edit().putBoolean(AdPreferences.KEY_ADS_REMOVED, true).apply()
        assertFalse(screen.trigger())
        prefs.edit().putBoolean(AdPreferences.KEY_ADS_REMOVED, false).apply()
        context.getSharedPreferences("ib_gdpr_pref", Context.MODE_PRIVATE).edit().clear().apply()
        assertFalse(screen.trigger())
        idle()
        assertEquals(0, actions)
    }
}
