package unnamed

import android.content.Context
import android.preference.PreferenceManager
import com.air.caster.R

/**
 * What the ad consent flow ([GDPRUtils]) asks of the screen that starts ads. The consent dialog's
 * texts and the storing of the answer have defaults.
 */
interface AnalyticsAndAdsInitializedListener {
    fun getConsentAppId(): String?

    fun onGdprStatusChanged(context: Context, isGDPRRequired: Boolean, isUserInGDPRRegion: Boolean)

    fun initAnalyticsAndAds(
        context: Context,
        oneAdUnitID: String,
        analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener,
        consentAlreadyGiven: Boolean?
    )

    fun getPrivacyPolicyUrl(): String

    fun getConsentDialogTitle(): String = AppUtils.getApplication().getString(R.string.consent_dialog_title)

    fun getConsentDialogMessage(): String =
        AppUtils.getApplication().getString(R.string.consent_dialog_message, getPrivacyPolicyUrl())

    /** Stores the answer: whether GDPR applies, consent asked, the IAB keys and the consent itself. */
    fun onConsentResolved(context: Context, gdprApplies: Boolean, consent: Boolean) {
        GDPRUtils.setGdprApplies(context, gdprApplies)
        GDPRUtils.markConsentDone(context)
        GDPRUtils.saveIabConsent(context, consent, gdprApplies)
        ConsentPreferences(PreferenceManager.getDefaultSharedPreferences(context)).setConsentGiven(consent)
    }
}
