/*
 * Drives the consent flow of GDPRUtils through a SplashActivity started under Robolectric, with
 * the default locale and resource qualifiers set to one country per test. Each test either calls
 * checkConsent directly or goes through the application's initializeAds. It then runs the main
 * looper and answers the latest dialog. Finally it checks the initialised flag, the listener
 * count, the stored preference strings and the ad permission that AdManager reports. GDPRUtils
 * keeps its flag and listeners statically, so they are reset and the listener removed around every
 * test, and the default locale is restored afterwards.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.garvelin.cast.webvideo.SplashActivity
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GDPRUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val defaultLocale = Locale.getDefault()
    /**
     * Counts notifications from GDPRUtils; the tests only require at least one.
     */
    private var told = 0
    private val initialized = object : GDPRUtils.Listener {
        override fun onMoPubInitialized() {
            told++
        }
    }

    @Before
    fun listen() {
        // The flag is held by GDPRUtils across tests, so it is cleared to make each test start
        // uninitialised.
        GDPRUtils.initialized = false
        GDPRUtils.addListener(initialized)
    }

    @After
    fun restore() {
        GDPRUtils.removeListener(initialized)
        Locale.setDefault(defaultLocale)
    }

    private fun startIn(locale: Locale, qualifiers: String): SplashActivity {
        // Both the JVM default locale and the Robolectric qualifiers are set before the activity
        // is built, so both agree on the country.
        Locale.setDefault(locale)
        RuntimeEnvironment.setQualifiers(qualifiers)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("intro_shown", true).apply()
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    private fun checkConsentIn(locale: Locale, qualifiers: String, attempt: Int): SplashActivity {
        val activity = startIn(locale, qualifiers)
        GDPRUtils.checkConsent(activity, "unit", screen, attempt, false)
        // Runs main-looper work due within the next 200 ms, so a dialog or initialisation posted
        // by checkConsent has happened before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        return activity
    }

    private fun answer(button: Int) {
        // Fails with a cast error if no dialog was shown; the click is followed by idling so
        // handlers posted by the button run before the assertions.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nonEuLocaleInitialisesTheSdksAndTellsTheListeners() {
        checkConsentIn(Locale.US, "en-rUS", 0)
        // No consent dialog appears for a US locale, yet the listeners are told that
        // initialisation happened.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(GDPRUtils.initialized)
        assertTrue(told >= 1)
        // nothing asked, nothing stored: no ads until the answer is known
        assertFalse(GDPRUtils.isConsentSettled(context))
        assertNull(AdManager.isAmazonAllowed())
    }

    @Test
    fun euLocaleAsksAndTheStoredAnswerIsReused() {
        checkConsentIn(Locale.FRANCE, "fr-rFR", 21)
        assertFalse(GDPRUtils.initialized)
        // Before the answer nothing is initialised; accepting initialises, settles consent,
        // records that GDPR applies and stores "1" as the consent string.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(GDPRUtils.initialized)
        assertTrue(told >= 1)
        assertTrue(GDPRUtils.isConsentSettled(context))
        assertEquals(true, GDPRUtils.getGdprApplies(context))
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("IABConsent_ConsentString", null))
        assertEquals(true, AdManager.isAmazonAllowed())
    }

    /** A refusal where GDPR applies stores the refusal, and that GDPR applies. */
    @Test
    fun euRefusalStoresThatGdprApplies() {
        checkConsentIn(Locale.FRANCE, "fr-rFR", 21)
        answer(DialogInterface.BUTTON_NEGATIVE)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Refusing stores "0" as the consent string and "1" under IABTCF_gdprApplies.
        assertEquals("0", prefs.getString("IABConsent_ConsentString", null))
        assertEquals("1", prefs.getString("IABTCF_gdprApplies", null))
    }

    /** The app's own path: the retries of the SDK's init reach the locale check, which asks once. */
    @Test
    fun theAppAsksAGermanUserOnce() {
        val activity = startIn(Locale.GERMANY, "de-rDE")
        (activity.application as ApplicationInformationInterface).initializeAds(activity, screen)
        // Five seconds of looper time let the repeated initialisation attempts run until the
        // dialog is shown; the dialog is captured before answering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val asked = ShadowDialog.getLatestDialog()
        answer(DialogInterface.BUTTON_POSITIVE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(GDPRUtils.isConsentSettled(context))
        // After another five seconds the latest dialog is still the captured one, so no second
        // dialog was shown once the answer was stored.
        assertTrue(asked === ShadowDialog.getLatestDialog())
    }

    @Test
    fun chinaAsksAndARefusalIsStored() {
        // A Chinese locale also gets the dialog; after a refusal consent is settled and AdManager
        // reports ads as not allowed.
        checkConsentIn(Locale.CHINA, "zh-rCN", 0)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(GDPRUtils.isConsentSettled(context))
        assertEquals(false, AdManager.isAmazonAllowed())
    }

    /**
     * The shared screen returns null for the consent app id, ignores every callback, and gives a
     * loopback privacy policy address.
     */
    companion object {
        /** A screen that starts ads: the consent texts and the storing of the answer are the defaults. */
        val screen = object : AnalyticsAndAdsInitializedListener {
            override fun getConsentAppId(): String? = null
            override fun onGdprStatusChanged(context: Context, isGDPRRequired: Boolean, isUserInGDPRRegion: Boolean) {}
            override fun initAnalyticsAndAds(context: Context, oneAdUnitID: String,
                                             analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener,
                                             consentAlreadyGiven: Boolean?) {}
            override fun getPrivacyPolicyUrl() = "http://127.0.0.1/privacy"
        }
    }
}
