/*
 * Adds AppLovin MAX interstitial handling to an activity base class. setupInterstitial creates one
 * MaxInterstitialAd, attaches an InterstitialListener and starts loading through loadInterstitial,
 * which may first send an Amazon bid whose result the bid callback stores on the ad as local
 * extras. tryShowInterstitial uses stored session and interval times to decide whether an ad is
 * due, shows it if ready, or reloads it when the due time is near, and parks the caller's action
 * in pendingAction. The listener later runs that action on hide or display failure and stores the
 * show time that the next timing check reads.
 */
package com.garvelin.utils.ads

import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.annotation.CallSuper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.AdConfig
import unnamed.AdManager
import unnamed.AppConfig
import unnamed.AppUtils
import unnamed.BaseActivity
import unnamed.GDPRUtils
import unnamed.RemoteConfig

abstract class BaseAdActivity : BaseActivity() {

    /**
     * Used only for its viewModelScope in setupInterstitial; it is assigned in onCreate, so
     * setupInterstitial must not run before onCreate or the lateinit access throws.
     */
    private lateinit var viewModel: BaseAdActivityViewModel

    /**
     * Null until setupInterstitial runs and again after destroyInterstitialAd; tryShowInterstitial
     * reports a null here and retries setup.
     */
    private var interstitialAd: MaxInterstitialAd? = null

    /**
     * Together with loadStartTime, tracks an unfinished load so loadInterstitial can spot one that
     * has run longer than 10 seconds; a loadStartTime of -1 means no start is recorded.
     */
    private var interstitialLoading: Boolean = false

    /**
     * Caller's action to run once the shown ad closes or fails to display; runPendingAction clears
     * it before invoking, so it runs at most once.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Only used as a label in analytics events; stays -1 until tryShowInterstitial takes the
     * non-first-session branch and copies the interval from prefs.
     */
    private var interstitialInterval: Long = -1L
    private var loadStartTime = -1L
    private var amazonWaitTime = 1000L


    private fun setupInterstitial() {
        // The null check keeps a repeated call from replacing an ad that already exists.
        viewModel.viewModelScope.launch {
            if (getInterstitialAd() == null) {
                val ad = MaxInterstitialAd(AdConfig.adUnitId(), this@BaseAdActivity)
                // Stored before the listener is set and loading starts, so the listener and the
                // Amazon callbacks can reach the ad through getInterstitialAd.
                setInterstitialAd(ad)
                ad.setListener(InterstitialListener(this@BaseAdActivity))
                loadInterstitial()
            }
        }
    }

    private suspend fun loadInterstitialAd(ad: MaxInterstitialAd) {
        // Give the Amazon request a moment so its result can be attached before loading
        if (requestAmazonAd()) {
            delay(1000L)
        }
        AdManager.loadInterstitial(ad)
    }

    /**
     * Returns true only when an Amazon bid was actually sent, which tells loadInterstitialAd to
     * wait before loading.
     */
    fun requestAmazonAd(): Boolean {
        //check if allowed
        //return true if request was made so we can wait a bit
        var amazonRequestMade = false

        val firebaseRemoteConfig = RemoteConfig.getInstance()
        val allowAmazon = firebaseRemoteConfig?.getString("android_allow_amazon_interstitial")
        // The null-safe equals makes a missing config or key count as allowed; only the value
        // "false", in any letter case, blocks the request.
        if (allowAmazon.equals("false", ignoreCase = true)) {
            return false
        }

        if (isAdsEnabled() && AdConfig.isInterstitialEnabled() && GDPRUtils.initialized) {
            val adRequest = DTBAdRequest()
            val videoSize = DTBAdSize.DTBVideo(
                320, 480,
                "YOUR_AMAZON_SLOT_UUID"
            )
            adRequest.setSizes(videoSize)
            val amazonAllowed = AdManager.isAmazonAllowed()
            // A null answer from isAmazonAllowed is treated as allowed.
            if (amazonAllowed == null || amazonAllowed) {
                amazonRequestMade = true
                adRequest.loadAd(object : DTBAdCallback {

                    override fun onFailure(adError: AdError) {
                        Log.w(
                            logTag,
                            "Error " + adError.message + " : " + adError.code
                        )
                        // The safe call drops the result if the ad was destroyed before the bid
                        // finished.
                        getInterstitialAd()?.setLocalExtraParameter("amazon_ad_error", adError)
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        Log.i(logTag,
                            "AppLovinMax waterfall interstitial Network -> AMAZON ad loaded $dtbAdResponse"
                        )
                        getInterstitialAd()?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    }

                })
            }

        }
        return amazonRequestMade
    }

    protected fun setInterstitialAd(ad: MaxInterstitialAd?) {
        interstitialAd = ad
    }

    protected fun setupInterstitialIfEnabled() {
        // Both the user and consent check in isAdsEnabled and isAdAllowed must pass before any ad
        // object is created.
        if (isAdsEnabled() && isAdAllowed()) {
            setupInterstitial()
        }
    }

    protected fun isAdsEnabled(): Boolean {
        // Ads need both the stored preference and settled GDPR consent.
        return AppUtils.prefs().adsAllowed() && GDPRUtils.isConsentSettled(this)
    }

    /**
     * Returns true only when the ad was handed to AdManager to show; in every other case
     * pendingAction is left unchanged and action is not stored.
     */
    fun tryShowInterstitial(triggerAction: String, action: (() -> Unit)?, triggerId: Int): Boolean {
        if (triggerId != AdConfig.currentTriggerId() || !isAdsEnabled() || !isAdAllowed()) {
            return false
        }



        if (AppConfig.isDebug()) Log.i(logTag, "Call to trigger interstitial")

        var ret = false

        if (isYouTubeShowing()) {
            if (AppConfig.isDebug()) Log.i(
                logTag,
                "Not triggering ad because youtube is showing"
            )
        } else {
            val prefs = AppUtils.prefs()
            val interstitialSuppressed = prefs.isInterstitialSuppressed()

            val sessionStartTime = prefs.sessionStartTime()

            val lastInterstitialTime = prefs.lastInterstitialTime

            val isFirstSession = prefs.isFirstSession()

            // True when no interstitial was recorded since the current session began.
            val firstAdOfSession = lastInterstitialTime < sessionStartTime

            var showTime: Long

            // In a first session the first ad waits five minutes: a session start of 1,000,000 ms
            // gives showTime 1,300,000.
            if (isFirstSession && firstAdOfSession) {
                showTime = sessionStartTime + 300000 // 5 minutes after the session start
            } else {
                val interval = prefs.interval
                interstitialInterval = interval
                showTime = lastInterstitialTime + interval
                // The session delay can only push the time later: with sessionStart 1,000,000,
                // delay 120,000, lastInterstitial 900,000 and interval 600,000, the delay gives
                // 1,120,000, which is below 1,500,000, so showTime stays 1,500,000.
                if (firstAdOfSession && !interstitialSuppressed) {
                    showTime = sessionStartTime + prefs.delay
                    if (showTime < lastInterstitialTime + interval) {
                        showTime = lastInterstitialTime + interval
                    }
                }
            }

            if (showTime <= System.currentTimeMillis()) {
                val ad = interstitialAd
                if (ad != null) {
                    ret = if (ad.isReady) {
                        // A ready ad ends any load in progress, so the next load starts a fresh
                        // 10-second timer.
                        interstitialLoading = false
                        if (AppConfig.isDebug()) Log.i(
                            logTag,
                            "Going to show interstitial"
                        )
                        BaseActivity.AdState.setAdShowing(true)

                        AdManager.showInterstitial(ad, this@BaseAdActivity.javaClass.simpleName, triggerAction)
                        AppUtils.logEvent(
                            "m_interstitial_show_call_" + AdConfig.currentTriggerId(),
                            interstitialInterval.toString(),
                            "mopub"
                        )
                        reset()
                        // Stored only after the show call; the listener runs it from onAdHidden or
                        // onAdDisplayFailed.
                        pendingAction = action
                        true
                    } else {
                        if (AppConfig.isDebug()) Log.w(
                            logTag,
                            "Interstitial wasn't ready, reloading"
                        )
                        loadInterstitial()
                        false
                    }
                } else {
                    if (AppConfig.isDebug()) Log.w(
                        logTag,
                        "Interstitial ad is null when triggered"
                    )
                    AppUtils.reportException(Exception("Interstitial is null when triggering, odd!"))
                    //Just in case we can try initializing it again
                    setupInterstitialIfEnabled()
                    false
                }
            } else if (showTime - 1000 * 60 * 2 <= System.currentTimeMillis()) {
                //2 minutes
                //Check if we need to load it again
                val interstitialReady = isInterstitialReady()
                if (!interstitialReady) {
                    if (AppConfig.isDebug()) Log.i(
                        logTag,
                        "Interstitial wasn't ready a minute before showing it, loading again."
                    )
                    loadInterstitial()
                }
            }
        }
        return ret
    }

    open override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel =
            ViewModelProvider(this).get<BaseAdActivityViewModel>(BaseAdActivityViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Returns whether an action existed; handleDismissal reports that to prefs.
     */
    private fun runPendingAction(): Boolean {
        val action = pendingAction
        pendingAction = null
        val ret = action != null
        if (ret) {
            action?.invoke()
        }
        return ret
    }

    private fun handleDismissal() {
        val didNotHaveAction = !runPendingAction()
        // didNotHaveAction tells prefs whether the dismissal had a caller action waiting.
        AppUtils.prefs().notifyAdDismissed(this, didNotHaveAction)
    }

    private fun isInterstitialReady(): Boolean {
        return interstitialAd?.isReady ?: false
    }

    @CallSuper
    protected open fun setupAds() {
        setupInterstitialIfEnabled()
    }

    @CallSuper
    protected open fun destroyInterstitialAd() {
        // Destroys the SDK ad and clears the field, so a later setupInterstitial builds a new one.
        interstitialAd?.destroy()
        interstitialAd = null
    }

    protected fun getInterstitialAd(): MaxInterstitialAd? {
        return interstitialAd
    }

    protected abstract fun isYouTubeShowing(): Boolean

    companion object {
        private val logTag: String by lazy { BaseAdActivity.javaClass.simpleName }

        fun reset() {}
    }

    /**
     * The weak reference keeps the SDK's listener from holding the activity in memory; each
     * callback checks for a collected activity with safe calls.
     */
    class InterstitialListener(activity: BaseAdActivity) : MaxAdListener {

        private val activityRef: WeakReference<BaseAdActivity> =
            WeakReference(activity)

        override fun onAdClicked(ad: MaxAd?) {

            AppUtils.log("onAdClicked $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            AppUtils.logEvent(
                "m_interstitial_clicked",
                activityRef.get()?.interstitialInterval.toString(),
                "max"
            )
            reset()

        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            AppUtils.log("onAdDisplayFailed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            AppUtils.logEvent("m_interstitial_display_failed_" + AdConfig.currentTriggerId(), error.toString(), activityRef.get()?.interstitialInterval.toString())
            Log.i(logTag, "Max interstitial display failed $error")
            // On display failure the caller's action still runs so its flow goes on, but
            // lastInterstitialTime is not updated, so the ad stays due.
            activityRef.get()?.runPendingAction()
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            AppUtils.log("onAdDisplayed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement} creativeID: ${ad?.creativeId} format:${ad?.format?.label}")
            val activity = activityRef.get()
            if (ad != null && activity != null) {
                AdManager.logImpression(activity, ad)
            }
            AppUtils.logEvent(
                "m_interstitial_shown_" + AdConfig.currentTriggerId(),
                activity?.interstitialInterval.toString(),
                "max"
            )
            reset()
            // onAdHidden stamps the time again when the ad closes, so the next interval is
            // measured from the close.
            AppUtils.prefs().lastInterstitialTime = System.currentTimeMillis()
        }

        override fun onAdHidden(ad: MaxAd?) {
            AppUtils.log("onAdHidden $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            val activity = activityRef.get()
            AppUtils.logEvent(
                "m_interstitial_dismissed_" + AdConfig.currentTriggerId(),
                activity?.interstitialInterval.toString(),
                "max"
            )
            AppUtils.prefs().lastInterstitialTime = System.currentTimeMillis()
            activity?.handleDismissal()
        }

        /**
         * No reload is started here; the next load comes from tryShowInterstitial when the ad is
         * due or nearly due.
         */
        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            AppUtils.log("onAdLoadFailed $this")
            AppUtils.logEvent("m_interstitial_failed_" + AdConfig.currentTriggerId(), error.toString(), activityRef.get()?.interstitialInterval.toString())
            Log.w(logTag, "Error loading interstitial $error")
            if (AppConfig.isDebug()) {
                val waterfallInfo = error?.waterfall

                for (info in waterfallInfo?.networkResponses ?: emptyList()) {
                    Log.i(
                        logTag,
                        "AppLovinMax waterfall interstitial Network -> ${info.mediatedNetwork}...latency: ${info.latencyMillis}...credentials: ${info.credentials} milliseconds...error: ${info.error}"
                    )
                }
            }
        }

        override fun onAdLoaded(ad: MaxAd?) {
            AppUtils.log("onAdLoaded $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement} creativeID: ${ad?.creativeId} format:${ad?.format?.label}")
            activityRef.get()?.apply {
                val interstitialAd = getInterstitialAd()
                // Checks the activity's own ad rather than the ad passed in, logging "ready" or
                // "not_ready" for it.
                if (interstitialAd != null && interstitialAd.isReady) {
                    AppUtils.logEvent("m_interstitial_loaded_" + AdConfig.currentTriggerId(), "ready", interstitialInterval.toString())
                    if (AppConfig.isDebug()) Log.i(
                        logTag,
                        "Interstitial ready"
                    )
                } else {
                    if (AppConfig.isDebug()) Log.i(
                        logTag,
                        "Interstitial not ready"
                    )
                    AppUtils.logEvent("m_interstitial_loaded_" + AdConfig.currentTriggerId(), "not_ready", interstitialInterval.toString())
                }

            }
            if (AppConfig.isDebug()) {
                val waterfallInfo = ad?.waterfall
                for (info in waterfallInfo?.networkResponses ?: emptyList()) {
                    var message = "Network -> ${info.mediatedNetwork}\n...adLoadState: ${info.adLoadState}\n...latency: ${info.latencyMillis} milliseconds\n...credentials: ${info.credentials}"

                    if (info.error != null) {
                        message +=
                            """
            
            ...error: ${info.error}
            """.trimIndent()
                    }
                    Log.i(logTag, "AppLovinMax waterfall interstitial: $message ")
                }
            }
        }

    }

    class BaseAdActivityViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver

    /**
     * Loads only when ads are enabled, the ad exists, it is allowed and it is not already ready;
     * the coroutine runs on the main dispatcher and is not tied to the activity or view model
     * lifecycle.
     */
    fun loadInterstitial() {
        if (isAdsEnabled()) {
            CoroutineScope(Dispatchers.Main).launch {
                val internalInterstitial = this@BaseAdActivity.getInterstitialAd()
                if (internalInterstitial != null) {
                    if (isAdAllowed()) {
                        if (!internalInterstitial.isReady) {
                            Log.i(logTag, "mopub interstitial ad request")
                            // A load counts as stuck after 10 seconds: started at 50,000 ms and
                            // checked at 61,000 ms, it is forced again and the loading state is
                            // reset.
                            if (interstitialLoading && loadStartTime >= 0 && loadStartTime + 10000 < System.currentTimeMillis()) {
                                AppUtils.logEvent(
                                    "m_interstitial_force_" + AdConfig.currentTriggerId(),
                                    (System.currentTimeMillis() - loadStartTime).toString(),
                                    null
                                )
                                Log.w(logTag, "Refreshing interstitial")
                                loadInterstitialAd(internalInterstitial)
                                interstitialLoading = false
                                loadStartTime = -1
                            } else {
                                loadInterstitialAd(internalInterstitial)
                                // The start time is set only for the first of consecutive loads,
                                // so the 10 seconds run from the first attempt.
                                if (!interstitialLoading) {
                                    loadStartTime = System.currentTimeMillis()
                                }
                                interstitialLoading = true
                            }
                        }
                    }
                }
            }
        }
    }


}
