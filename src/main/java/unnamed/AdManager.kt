package unnamed

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.garvelin.utils.ads.BaseAdActivity

/**
 * The app's ad calls: hands the stored consent to the SDK before it starts, loads and shows the
 * interstitial, and logs impressions.
 */
object AdManager {

    /** A consent answer given earlier reaches the SDK before it starts. */
    @JvmStatic
    fun onBeforeSdkInit() {
        val context = AppUtils.getApplication()
        if (GDPRUtils.isConsentDone(context)) {
            AppLovinPrivacySettings.setHasUserConsent(consentPreferences().isConsentGiven(), context)
        }
    }

    @JvmStatic
    fun loadInterstitial(ad: MaxInterstitialAd) {
        ad.loadAd()
    }

    /** Null while it is unknown whether GDPR applies; else true unless it applies without consent. */
    @JvmStatic
    fun isAmazonAllowed(): Boolean? {
        val gdprApplies = GDPRUtils.getGdprApplies(AppUtils.getApplication()) ?: return null
        return !gdprApplies || consentPreferences().isConsentGiven()
    }

    @JvmStatic
    fun showInterstitial(ad: MaxInterstitialAd, placement: String, triggerAction: String) {
        AppUtils.logEvent("interstitial_show", placement, triggerAction)
        ad.showAd(placement)
    }

    @JvmStatic
    fun logImpression(activity: Activity, ad: MaxAd) {
        AppUtils.logEvent("ad_impression", activity.javaClass.simpleName, ad.networkName)
    }

    private fun consentPreferences() =
        ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication()))

    /** A tap in a list may show the interstitial over an ad screen when one is due (trigger 0, the default). */
    @JvmStatic
    fun maybeShowAd(context: Context) {
        (context as? BaseAdActivity)?.tryShowInterstitial("list_item", null, 0)
    }
}
