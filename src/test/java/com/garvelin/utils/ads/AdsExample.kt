/*
 * Walks through three ad paths in one started app and prints each outcome instead of asserting it:
 * picking a video ad mode in a dialog on the splash screen, the consent check under a French
 * locale, and an interstitial on the player screen once the session is past five minutes. The
 * intro flag is set first so the splash screen stays open, and the main looper is idled after each
 * step so posted work runs before the next print.
 */
package com.garvelin.utils.ads

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.air.caster.R
import com.garvelin.cast.webvideo.SplashActivity
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppUtils
import unnamed.GDPRUtils
import unnamed.GDPRUtilsTest

/**
 * Ads from the started app: the video ad mode dialog on the first screen, the consent check
 * (Locale.FRANCE, asked after the SDK's 20 tries), and an interstitial on an ad screen.
 */
@RunWith(RobolectricTestRunner::class)
class AdsExample {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("intro_shown", true).apply()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        splash.findViewById<View>(R.id.video_ad_mode_button)!!.performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(R.id.video_ad_mode_2_text)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        println("Video ad mode chosen on the first screen: ${AppUtils.prefs().getMode()}")

        // Both the default Locale and the resource qualifiers are switched, so the consent check
        // sees France whichever of them it reads.
        Locale.setDefault(Locale.FRANCE)
        RuntimeEnvironment.setQualifiers("fr-rFR")
        val told = object : GDPRUtils.Listener {
            override fun onMoPubInitialized() = println("Ad SDKs initialised; listener told")
        }
        GDPRUtils.addListener(told)
        GDPRUtils.checkConsent(splash, "unit", GDPRUtilsTest.screen, 21, false)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println("Consent asked: ${dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idleFor(Duration.ofSeconds(2))
        println("Consent settled: ${GDPRUtils.isConsentSettled(context)}")
        GDPRUtils.removeListener(told)

        context.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE).edit()
            .putLong("session_start", System.currentTimeMillis() - 300001).apply()
        val screen = BaseAdActivityTest.start()
        looper.idleFor(Duration.ofSeconds(2))
        val shown = screen.tryShowInterstitial("example", { println("Action after the ad hid") }, 0)
        println("Interstitial shown 5 minutes into the first session: $shown")
        looper.idle()
        // Asked again right after one was shown, so the interval between interstitials applies.
        println("Right after it, another one: ${screen.tryShowInterstitial("example", null, 0)}")
    }
}
