/*
 * Works out whether GDPR consent is needed, shows a consent dialog when it is, and drives ad SDK
 * start-up around that choice. checkConsent reads the AppLovin consent state, stores it in the
 * "ib_gdpr_pref" preferences, and either retries start-up after 100 ms with the try count raised
 * by one, or shows ConsentDialog. continueInit starts the SDK, and its callback runs checkConsent
 * again, so the steps repeat. The dialog result sets the AppLovin consent flag and starts the SDK
 * again. notifyListeners sets the shared initialized flag and calls every registered Listener that
 * is still alive.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.facebook.ads.AdSettings
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.MissingResourceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GDPRUtils {

    interface Listener {
        fun onMoPubInitialized()
    }

    private val TAG = GDPRUtils::class.java.simpleName

    /**
     * Holds weak references, so registering does not keep a listener alive; cleared entries are
     * dropped in removeListener.
     */
    private val listeners: MutableList<WeakReference<Listener>> = mutableListOf()

    private var enabled: Boolean = false
    /**
     * Set to true by notifyListeners and never set back to false here; retryInit reads it to
     * decide whether to notify again.
     */
    @JvmField
    var initialized: Boolean = false

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners.add(WeakReference(listener))
    }

    /**
     * Compares ignoring case and returns false when no values are given.
     */
    private fun matchesAny(value: String, vararg values: String) =
        values.any { value.equals(it, ignoreCase = true) }

    /**
     * testAdGroupId acts as a try counter: retryInit passes it on raised by one for each pass, so
     * after 21 passes the branches below switch from retrying to showing the dialog.
     */
    fun checkConsent(context: Context, oneAdUnitID: String, analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, testAdGroupId: Int, skipForButCalledListeners: Boolean) {
        val sdkConfiguration = AppLovinSdk.getInstance(context).configuration

        var gdprApplies = setGdprApplies(context,
            GDPRUtils.mapConsentState(
                sdkConfiguration
            )
        )

        // Locale fallback, used only after more than 20 tries while the SDK state is still
        // unknown. Its result is not written to preferences. For example, with a count of 21, an
        // unknown state and a "DEU" locale, gdprApplies becomes true and the dialog is shown.
        if (testAdGroupId > 20 && gdprApplies == null) {
            gdprApplies = isGdprRegionByLocale(context)
            Log.w(TAG, "Got gdpr from locale? $gdprApplies")
            val applies = gdprApplies
            // Copies the var into a val, so the delayed lambda logs the value as it was at this
            // point; the log runs 10 seconds later on the handler.
            ActivityUtils.getHandler().postDelayed({ logGDPRLocale(applies) }, 10000)
        }

        // The dialog is skipped only when the count is at most 20, GDPR is not known to apply
        // (false or null), and the default locale's country is not "CN" (case ignored). Otherwise
        // the dialog is shown.
        if (testAdGroupId <= 20 &&
            (gdprApplies == null || gdprApplies == false) &&
            !matchesAny(Locale.getDefault().country, "CN")) {
            // For example, with a count of 5, a DOES_NOT_APPLY state and country "US", the code
            // retries in 100 ms with a count of 6.
            Log.i(TAG, "GDPR doesn't apply")
            ActivityUtils.getHandler()
                    .postDelayed({
                        retryInit(context, oneAdUnitID, analyticsAndAdsInitializedListener, testAdGroupId, skipForButCalledListeners) }, 100)

            return
        } else {
            Log.i(TAG, "GDPR applies or too many tries or it is chn")
        }

        showConsentDialog(context, oneAdUnitID, analyticsAndAdsInitializedListener, testAdGroupId)
    }


    @JvmStatic
    fun forceConsent() {
        consentForced = true
    }

    private fun logGDPRLocale(applies: Boolean?) {
        val locale = Locale.getDefault()?.toString()
        // Null values are sent as the string "null", so the event always has both fields.
        AppUtils.logEvent("GDPR_LOCALE", applies?.toString() ?: "null", locale ?: "null")
    }

    @JvmField
    var consentForced = false

    @JvmStatic
    fun isConsentSettled(context: Context): Boolean {
        val consentDone = isConsentDone(context)
        val gdprApplies = getGdprApplies(context)
        return consentDone || (gdprApplies != null && !gdprApplies)
    }

    fun isConsentDone(context: Context): Boolean {
        return context.getSharedPreferences("ib_gdpr_pref", Context.MODE_PRIVATE).getBoolean("gdpr_consent_done", false)
    }

    private fun retryInit(context: Context, oneAdUnitID: String, analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, testAdGroupId: Int, skipForButCalledListeners: Boolean) {
        // continueInit only starts an asynchronous SDK start-up, so initialized here reflects an
        // earlier pass, not this one.
        continueInit(context, oneAdUnitID, analyticsAndAdsInitializedListener, testAdGroupId + 1, skipForButCalledListeners)
        if (initialized) {
            notifyListeners()
        }
    }

    @JvmStatic
    fun continueInit(context: Context, oneAdUnitID: String, analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, testAdGroupId: Int, skipForButCalledListeners: Boolean) {
        // The lambda is the SDK's initialization callback; the configuration it receives is handed
        // on to initConsent.
        initSdk(context, oneAdUnitID, { initConsent(context, oneAdUnitID, analyticsAndAdsInitializedListener, testAdGroupId, skipForButCalledListeners, it) }, skipForButCalledListeners)
    }

    @JvmStatic
    fun initSdk (context: Context, oneAdUnitID: String, sdkInitializationListener: AppLovinSdk.SdkInitializationListener, skipForButCalledListeners: Boolean) {
        // Runs before any SDK settings are touched, ahead of the debug and Amazon setup.
        AdManager.onBeforeSdkInit()
        val appLovinSdk = AppLovinSdk.getInstance(context.applicationContext)
        if (AppConfig.isDebug()) {
            // Fetches the advertising ID in a coroutine on the main dispatcher; a null or blank ID
            // ends the coroutine without registering a test device.
            CoroutineScope(Dispatchers.Main).launch {
                val deviceId = AppUtils.getApplication().getAdvertisingIdProvider().getAdvertisingId(context)
                if (deviceId.isNullOrBlank()) return@launch
                appLovinSdk.settings.setTestDeviceAdvertisingIds(mutableListOf(deviceId))
                TestDevices.add(deviceId)
                AdSettings.addTestDevice(deviceId)
            }
        }

        if (AmazonAdsConfig.isEnabled()) {
            AdRegistration.getInstance("AMAZON_APP_ID_PLACEHOLDER", context.applicationContext)
            // The Amazon registration and its network and MRAID settings are applied before
            // AppLovin initializeSdk is called below.
            AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            if (AppConfig.isDebug()) {
                AdRegistration.enableLogging(true)
                AdRegistration.enableTesting(true)
            }
        }

        if (AppConfig.isDebug()) {
            appLovinSdk.settings.setVerboseLogging(true)
        }

        // Settings such as verbose logging are applied before this call; the debug coroutine may
        // finish after it.
        appLovinSdk.initializeSdk(sdkInitializationListener)
    }

    fun mapConsentState(sdkConfiguration: AppLovinSdkConfiguration): Boolean? {
        // Maps the AppLovin state: APPLIES gives true, DOES_NOT_APPLY gives false, and any other
        // state gives null.
        return when {
            sdkConfiguration.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES -> true
            sdkConfiguration.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY -> false
            else -> null
        }
    }

    fun saveGdprApplies(context: Context, gdprApplies: Boolean?) {
        // A null value is not written, so an earlier stored answer stays in place.
        if (gdprApplies != null) {
            putPrefBoolean(context, "gdpr_applies", gdprApplies)
        }
    }

    @JvmStatic
    fun markConsentDone(context: Context) {
        putPrefBoolean(context, "gdpr_consent_done", true)
    }

    @JvmStatic
    fun isGdprRegionByLocale(context: Context): Boolean? {
        val configuration = context.resources?.configuration
        val locale = configuration?.locale
        if (locale != null) {
            try {
                // Can throw MissingResourceException, which is caught below; in that case the
                // method returns null instead of a yes or no.
                val iso3Country: String? = locale.getISO3Country()
                if (iso3Country != null) {
                    // True only when the three-letter country code, ignoring case, is one of the
                    // codes listed.
                    return matchesAny(iso3Country,
                        "AUT", // Austria
                        "BEL", // Belgium
                        "BGR", // Bulgaria
                        "HRV", // Croatia
                        "CYP", // Cyprus
                        "CZE", // Czech Republic
                        "DNK", // Denmark
                        "EST", // Estonia
                        "FIN", // Finland
                        "FRA", // France
                        "DEU", // Germany
                        "GRC", // Greece
                        "HUN", // Hungary
                        "IRL", // Ireland
                        "ITA", // Italy
                        "LVA", // Latvia
                        "LTU", // Lithuania
                        "LUX", // Luxembourg
                        "MLT", // Malta
                        "NLD", // Netherlands
                        "POL", // Poland
                        "PRT", // Portugal
                        "ROU", // Romania
                        "SVK", // Slovakia
                        "SVN", // Slovenia
                        "ESP", // Spain
                        "SWE"  // Sweden
                    )
                }
            } catch (e: MissingResourceException) {
                Log.w (TAG, "It appears that this can happen on some phones and since this isn't critical, just ignore it")
            }
        }
        return null
    }

    fun putPrefBoolean(context: Context, key: String, value: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences("ib_gdpr_pref", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }


    @JvmStatic
    fun getGdprApplies(context: Context): Boolean? {
        val sharedPreferences = context.getSharedPreferences("ib_gdpr_pref", Context.MODE_PRIVATE)
        // Uses contains first, so a missing key gives null instead of the false default; the
        // default is never returned.
        return if (sharedPreferences.contains("gdpr_applies")) {
            sharedPreferences.getBoolean("gdpr_applies", false)
        } else null
    }

    @JvmStatic
    fun setGdprAppliesFromConfiguration(context: Context, appLovinSdkConfiguration: AppLovinSdkConfiguration) {
        setGdprApplies(context, mapConsentState(appLovinSdkConfiguration))
    }

    private fun configureConsent (context: Context, appLovinSdkConfiguration: AppLovinSdkConfiguration) {
        // Same mapping and storing as setGdprAppliesFromConfiguration, followed by a listener
        // notification.
        setGdprApplies (context, GDPRUtils.mapConsentState(appLovinSdkConfiguration))

        notifyListeners()
    }

    @JvmStatic
    fun saveIabConsent(context: Context?, consent: Boolean, gdprApplies: Boolean?) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        val edit = sharedPrefs.edit()
        val kvFrom = sharedPrefs.all
        // Clears a Boolean-typed value stored under this key before the String form is written
        // below.
        if (sharedPrefs.contains("IABConsent_SubjectToGDPR") &&
                kvFrom["IABConsent_SubjectToGDPR"] is Boolean) {
            edit.remove("IABConsent_SubjectToGDPR")
        }

        // For example, gdprApplies true with consent false writes "1", ConsentString "0" and
        // IABTCF_gdprApplies "1". A false or null gdprApplies writes only "0" and leaves the other
        // two keys unchanged.
        edit.putString("IABConsent_SubjectToGDPR", if (gdprApplies == true) "1" else "0")
        if (gdprApplies == true) {
            edit.putString("IABConsent_ConsentString", if (consent) "1" else "0")
        }
        if (gdprApplies == true) {
            edit.putString("IABTCF_gdprApplies", "1")
        }

        edit.apply()
    }

    private fun initConsent(context: Context, oneAdUnitID: String, analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, testAdGroupId: Int, skipForButCalledListeners: Boolean, sdkConfiguration: AppLovinSdkConfiguration) {
        // Listeners are notified right after checkConsent returns, whether it scheduled a retry or
        // showed the dialog.
        checkConsent(context, oneAdUnitID, analyticsAndAdsInitializedListener, testAdGroupId, skipForButCalledListeners)

        notifyListeners()
    }

    @JvmStatic
    fun setGdprApplies(context: Context, gdprApplies: Boolean?): Boolean? {
        // Returns its input unchanged, so callers can store the value and use it in a single
        // expression, as checkConsent does.
        saveGdprApplies(context, gdprApplies)
        return gdprApplies
    }

    private fun showConsentDialog(context: Context, oneAdUnitID: String, analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, testAdGroupId: Int) {
        // The context must be an Activity; any other Context fails the cast with a
        // ClassCastException.
        ConsentDialog.show(context
        as Activity, analyticsAndAdsInitializedListener.getConsentDialogTitle(), analyticsAndAdsInitializedListener.getConsentDialogMessage()) { forceGdprApplies, whitelisted, consent ->
            onConsentResult(analyticsAndAdsInitializedListener, context, oneAdUnitID, testAdGroupId, forceGdprApplies, whitelisted, consent)
        }
    }

    private fun onConsentResult(analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener, context: Context, oneAdUnitID: String, testAdGroupId: Int,
                                forceGdprApplies: Boolean, whitelisted: Boolean, consent: Boolean) {
        analyticsAndAdsInitializedListener.onConsentResolved(context, forceGdprApplies, consent)

        // The consent flag is set on AppLovin before continueInit starts the SDK again, so the new
        // start-up sees the user's choice.
        AppLovinPrivacySettings.setHasUserConsent(consent, context)
        notifyListeners()

        // The consent value is passed on as skipForButCalledListeners.
        continueInit(context, oneAdUnitID, analyticsAndAdsInitializedListener, testAdGroupId, consent)
    }

    @JvmStatic
    fun notifyListeners() {
        Log.i(TAG, "MoPub initialized ")
        initialized = true
        // Iterates over a copy, so a listener that calls removeListener or addListener during its
        // callback does not change the list being iterated.
        val toNotify = ArrayList(listeners)
        for (weakListener in toNotify) {
            val listener = weakListener.get()
            // Listeners already garbage-collected are skipped here but stay in the list until
            // removeListener runs.
            listener?.onMoPubInitialized()
        }

        onInitialized ()
    }

    @JvmStatic
    fun onInitialized () {
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        // Matching entries are collected first and removed after the loop, because removing from
        // listeners while iterating over it would throw.
        val toRemove = mutableListOf<WeakReference<Listener>>()

        for (weakListener in listeners) {
            val lInstance = weakListener.get()
            if (lInstance != null) {
                // Uses == (equals) to match, so each registration of an equal listener is removed.
                if (lInstance == listener) toRemove.add(weakListener)
            } else {
                // Also clear those that were GC'd
                toRemove.add(weakListener)
            }
        }

        listeners.removeAll(toRemove)
    }
}
