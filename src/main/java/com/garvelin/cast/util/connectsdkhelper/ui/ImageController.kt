/*
 * Remote-control screen for an image being cast: it shows the current image and title, and wires
 * buttons to slide navigation, rotation, volume steps, help, purchase and slideshow timing, while
 * mixing in banner and interstitial ads. The lifecycle drives everything. onResume registers
 * mediaConsumer with CastSessionManager, locks the device, loads ads once GDPR is initialized and
 * redraws through updateData, and onPause undoes the registration and the lock.
 * MyMediaEventConsumer closes the screen on disconnect or an invalid play state, and redraws when
 * the session's media object changes. The banner is a MaxAdView whose listener calls
 * loadAmazonBanner after each load or failure, so Amazon bid data is attached to the banner ahead
 * of its next refresh.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.bumptech.glide.Glide
import com.connectsdk.service.DeviceService
import com.garvelin.android.utils.widgets.CheckableImageButton
import com.garvelin.cast.util.connectsdkhelper.R
import com.garvelin.cast.util.connectsdkhelper.control.CastEventListener
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager
import com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper
import com.garvelin.utils.ads.BaseAdActivity
import java.lang.ref.WeakReference
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ActivityUtils
import unnamed.AdConfig
import unnamed.AdManager
import unnamed.AlertHelper
import unnamed.AppUtils
import unnamed.AnalyticsAndAdsInitializedListener
import unnamed.AppConfig
import unnamed.ApplicationInformationInterface
import unnamed.ConnectableDevice
import unnamed.DozeSettings
import unnamed.GDPRUtils
import unnamed.ImageControllerBinding
import unnamed.ImageLoadHelper
import unnamed.MediaInfo
import unnamed.MediaControl
import unnamed.MediaPlayer
import unnamed.ServiceError

class ImageController : BaseAdActivity(), ApplicationInformationInterface.BillingListener {
    /**
     * The MediaInfo last drawn by updateData. onPlayStateChanged compares it to the session's
     * mediaInfo2 by identity (!==), so a new object with equal content still causes a redraw.
     */
    private var currentMedia: MediaInfo? = null

    /**
     * Null until loadBanner creates it, and set back to null by clearBanner after destroy, so a
     * non-null value means a live banner sits in adLayout.
     */
    private var bannerAdView: MaxAdView? = null

    companion object {

        /**
         * The screen's simple name (inside the companion `this` would be the companion object).
         */
        private val TAG: String by lazy { ImageController::class.java.simpleName }

        /**
         * Lives in the companion, so it is shared by every instance. Both listeners' onAdClicked
         * set it, and the interstitial's onAdHidden clears it.
         */
        private var adClicked = false
        /**
         * Preference keys for the slideshow dialog, read there with defaults of 5 for the timeout
         * and false for enabled.
         */
        val slideTimeoutKey = "pref.slide.timeout"
        val slideEnabledKey = "pref.slide.enabled"
        private const val adRefreshInterval = 60 * 1000
    }


    /**
     * The cast of application to ApplicationInformationInterface happens on first access; an
     * application of any other type throws ClassCastException at that point.
     */
    private val connectHelper: CastSessionManager by lazy {
        CastSessionManager.getInstance(application as ApplicationInformationInterface)
    }

    private lateinit var binding: ImageControllerBinding

    /**
     * Re-casts the application on every read; nothing is cached.
     */
    private val appInformation: ApplicationInformationInterface
        get() = application as ApplicationInformationInterface

    private val userId: String by lazy {
        connectHelper.host.getAppUserId()
    }

    private val adUnitId: String by lazy { appInformation.getAdUnitId() }

    private val random = Random()

    /**
     * Read once, when the activity is constructed. InterstitialListener only logs readiness when
     * it is true.
     */
    private val adsEnabled = AppConfig.isAdsEnabled()

    /**
     * Holds the activity through a WeakReference, so a registered listener that outlives the
     * activity does not keep it in memory. Most callbacks are left empty on purpose.
     */
    private class MyMediaEventConsumer(imageController: ImageController) : CastEventListener {
        private val imageControllerRef = WeakReference(imageController)

        override fun onFailedToGoFullScreen(device: ConnectableDevice) {

        }

        override fun onSubtitleLoadFailed(device: ConnectableDevice) {
        }

        override fun onFailedToAutoPlay(device: ConnectableDevice) {
        }

        override fun onDisconnected(device: ConnectableDevice) {
            imageControllerRef.get()?.finish()
        }

        override fun onVolumeChanged() {
        }

        override fun onConnectionFailed(device: ConnectableDevice, error: ServiceError) {
        }

        override fun onPlayStateChanged(status: MediaControl.PlayState) {
            // Switches to the main dispatcher because finish and updateData touch the activity and
            // its views, and updateData is a suspend function.
            CoroutineScope(Dispatchers.Main).launch {
                imageControllerRef.get()?.let {
                    if (!it.connectHelper.isValidStatus(status)) {
                        it.finish()
                    } else {
                        val cm = it.connectHelper.mediaInfo2
                        // Identity check. If the session now holds a different MediaInfo object,
                        // for example after a slide change, the screen reloads its image, title
                        // and buttons.
                        if (it.currentMedia !== cm) {
                            it.updateData()
                        }
                    }
                }
            }
        }

        override fun onPositionChanged(position: Long) {
        }

        override fun onDurationChanged(duration: Long?) {
            // Forwards only non-null durations to onPlaybackTime, which has an empty body.
            duration?.let { onPlaybackTime(it) }
        }

        override fun onMediaInfoChanged(mediaInfo: MediaInfo?) {
        }

        override fun onPlaySuccess(currentMediaInfo: MediaInfo) {

        }

        override fun onMediaFailure(
            mediaInfo: MediaInfo?,
            position: Long,
            duration: Long,
            state: Int,
            origin: Any?,
            player: MediaPlayer?,
            error: Int
        ) {

        }

        fun onPlaybackTime(timeInMs: Long) {
        }


        override fun onUserStoppedPlayback() {


        }

        override fun onSeekCompleted() {
        }

        override fun onConnected(
            device: ConnectableDevice,
            connectPayLoad: CastSessionManager.ConnectCallback
        ) {
        }

        override fun onPairingRequired(
            device: ConnectableDevice,
            service: DeviceService,
            pairingType: DeviceService.PairingType
        ) {

        }

        override fun onPlayFailure(
            mediaInfo: MediaInfo?,
            position: Long,
            duration: Long,
            state: Int,
            origin: Any?,
            player: MediaPlayer?,
            error: Int
        ) {
        }

    }

    /**
     * A single instance, so the same object is handed to onActivityResumed and onActivityPaused.
     */
    private val mediaConsumer = MyMediaEventConsumer(this)

    /**
     * Routes menu and home taps through onBackPressed, so they also get the chance to show an
     * interstitial.
     */
    private fun handleBackAction() {
        onBackPressed()
    }

    /**
     * Banner callbacks. Load, load failure and display failure each call loadAmazonBanner, so the
     * banner always has fresh Amazon parameters for its next refresh.
     */
    class BannerListener(activity: ImageController) : MaxAdViewAdListener {

        private val activityRef: WeakReference<ImageController> = WeakReference(activity)

        override fun onAdExpanded(ad: MaxAd?) {
            AppUtils.log("onAdExpanded $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad expanded")
        }


        override fun onAdCollapsed(ad: MaxAd?) {
            AppUtils.log("onAdCollapsed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad collapsed")
        }


        override fun onAdLoaded(ad: MaxAd?) {
            AppUtils.log(
                "onAdLoaded $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement} creativeID: ${ad?.creativeId} format:${ad?.format?.label}"
            )
            Log.i(TAG, "Ad loaded")
            BaseAdActivity.reset()
            // Logs an impression only for a non-null ad whose activity is still alive.
            activityRef.get()?.let {
                if (ad != null) {
                    AdManager.logImpression(it, ad)
                }
            }
            activityRef.get()?.loadAmazonBanner()
        }


        override fun onAdDisplayed(ad: MaxAd?) {
            AppUtils.log(
                "onAdDisplayed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement} creativeID: ${ad?.creativeId} format:${ad?.format?.label}"
            )
            Log.i(TAG, "Ad displayed")
            BaseAdActivity.reset()
        }


        override fun onAdHidden(ad: MaxAd?) {
            AppUtils.log("onAdHidden $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad hidden")
        }


        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            AppUtils.log("onAdLoadFailed $this")
            Log.i(TAG, "Ad failed $error")
            activityRef.get()?.loadAmazonBanner()
        }


        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            AppUtils.log("onAdDisplayFailed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad display failed $error")
            activityRef.get()?.loadAmazonBanner()
        }


        override fun onAdClicked(ad: MaxAd?) {
            AppUtils.log("onAdClicked $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad clicked")
            adClicked = true
            BaseAdActivity.reset()
        }

    }

    /**
     * One-shot listener. When ads finish initializing it loads them and removes itself. This
     * covers the case where GDPR was not yet initialized during onResume.
     */
    private val adsInitializedListener = object : GDPRUtils.Listener {

        override fun onMoPubInitialized() {
            loadAds()
            unregisterAdsInitializedListener()
        }

    }

    /**
     * Builds the banner only once. Later calls just refresh it, and when ads are not allowed, for
     * example after a purchase, the banner is torn down.
     */
    private fun loadBanner() {
        if (isAdsAllowed()) {
            if (bannerAdView == null) {
                // Empties adLayout and hides the banner container before the new view is added, so
                // no leftover views remain.
                clearBanner()
                bannerAdView = MaxAdView(AdConfig.bannerAdUnitId(), MaxAdFormat.BANNER, this)
                bannerAdView!!.setListener(
                    BannerListener(this)
                )
                // The adaptive banner height is given in dp and converted to pixels for the layout
                // params.
                val heightPx = AppLovinSdkUtils.dpToPx(this, MaxAdFormat.BANNER.getAdaptiveSize(this).height)
                val rootBanner = bannerAdView!!
                rootBanner.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    heightPx
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                rootBanner.setExtraParameter("adaptive_banner", "true")
                rootBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.a))
                // Index 0 places the banner before any other children of adLayout.
                binding.adLayout.addView(rootBanner, 0)
                binding.adLayout.visibility = View.VISIBLE
                refreshBanner()

            } else {
                refreshBanner()
            }
        } else {
            clearBanner()
        }

    }

    /**
     * Restarts auto-refresh, lets AdManager prepare the banner and requests Amazon parameters.
     * Nothing happens while bannerAdView is null.
     */
    private fun refreshBanner() {
        bannerAdView?.startAutoRefresh()
        bannerAdView?.let {
            AdManager.prepareBanner(it)
            loadAmazonBanner()
        }
    }

    private fun isAdsAllowed() = appInformation.areAdsAllowed()


    /**
     * Shows or refreshes the banner, then tries an interstitial ("IC_loadAds") 1000 ms later
     * through the shared handler.
     */
    private fun loadAds() {
        loadBanner()
        setupInterstitialIfEnabled()
        ActivityUtils.getHandler().postDelayed({
            tryShowInterstitial("IC_loadAds", null, 0)
        }, 1000)
    }

    /**
     * Removes the views before destroying the MaxAdView, then hides the R.id.b container. It is
     * safe to call repeatedly because it tolerates a null banner.
     */
    private fun clearBanner() {
        binding.adLayout.removeAllViews()
        bannerAdView?.destroy()
        bannerAdView = null
        setBannerVisibility(View.GONE)
    }

    private fun setBannerVisibility(visibility: Int) {
        findViewById<View>(R.id.b).visibility = visibility
    }


    /**
     * Interstitial callbacks. Both onAdDisplayed and onAdHidden record the current time as the
     * last interstitial time, so the later of the two is what remains.
     */
    open class InterstitialListener(activity: ImageController) : MaxAdListener {

        private val activityRef: WeakReference<ImageController> = WeakReference(activity)


        override fun onAdLoaded(ad: MaxAd?) {
            AppUtils.log(
                "onAdLoaded $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement} creativeID: ${ad?.creativeId} format:${ad?.format?.label}"
            )

            activityRef.get()?.let { activity ->
                if (activity.getInterstitialAd()?.isReady == true) {
                    if (activity.adsEnabled) {
                        Log.i(TAG, "Interstitial ready")
                    }
                } else if (activity.adsEnabled) {
                    Log.i(TAG, "Interstitial not ready")
                }
            }
        }

        override fun onAdDisplayed(ad: MaxAd?) {
            AppUtils.log(
                "onAdDisplayed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement} creativeID: ${ad?.creativeId} format:${ad?.format?.label}"
            )
            activityRef.get()?.let {
                if (ad != null) {
                    AdManager.logImpression(it, ad)
                }
            }
            (AppUtils.getApplication() as ApplicationInformationInterface).setLastInterstitialTime(System.currentTimeMillis())
            BaseAdActivity.reset()
        }

        override fun onAdClicked(ad: MaxAd?) {
            AppUtils.log("onAdClicked $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            Log.i(TAG, "Ad clicked $ad")
            adClicked = true
            BaseAdActivity.reset()
        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
            AppUtils.log("onAdDisplayFailed $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")

        }

        override fun onAdHidden(ad: MaxAd?) {
            AppUtils.log("onAdHidden $this : ${ad?.networkName} : ${ad?.placement} : ${ad?.networkPlacement}")
            adClicked = false
            (AppUtils.getApplication() as ApplicationInformationInterface).setLastInterstitialTime(System.currentTimeMillis())
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
            AppUtils.log("onAdLoadFailed $this")
            Log.w(TAG, "failed $error")
        }
    }

    /**
     * Reloads ads after a purchase change. loadBanner then checks isAdsAllowed again and clears
     * the banner if ads are no longer allowed.
     */
    override fun onPurchasesUpdated() {
        loadAds()
    }

    override fun onBackPressed() {

        // Captures the real back navigation so it can be handed to tryShowInterstitial.
        val action: () -> Unit = { super.onBackPressed() }


        // When no interstitial is shown (false), the screen navigates back at once. When one is
        // shown, the action goes to tryShowInterstitial instead of running here.
        if (!tryShowInterstitial("IC_minimize", action, 1)) {
            action()
        }
    }

    /**
     * Slideshow timing dialog. Each RadioButton's tag holds its timeout as a string, and the tag
     * "-1" means "no slideshow". For example, picking tag "10" stores enabled=true and timeout=10,
     * while picking "-1" stores only enabled=false and keeps the old timeout.
     */
    private fun showSlideshowDelayDialog() {

        val view = layoutInflater.inflate(R.layout.z, null)

        val prefs = DozeSettings.getPreferences(this@ImageController)
        val timeOut = prefs.getInt(slideTimeoutKey, 5)
        val slidesEnabled = prefs.getBoolean(slideEnabledKey, false)
        val radioGroup = view.findViewById<RadioGroup>(R.id.U2)
        var noSlideShow: RadioButton? = null
        // Finds the "-1" button and checks the button whose tag matches the stored timeout
        // (default 5). The check-change listener is not installed yet, so nothing is written back
        // here.
        for (j in 0 until radioGroup.childCount) {
            val radioButton = radioGroup.getChildAt(j) as RadioButton
            if (radioButton.tag == "-1") {
                noSlideShow = radioButton
            }
            if (radioButton.tag == timeOut.toString()) {
                radioButton.isChecked = true
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            // A forced slideshow hides the off option. Otherwise, when slides are disabled, the
            // off option is shown and checked, overriding the timeout pre-selection.
            if (connectHelper.host.isSlideshowForced()) {
                noSlideShow?.visibility = View.GONE
            } else if (!slidesEnabled) {
                noSlideShow?.visibility = View.VISIBLE
                noSlideShow?.isChecked = true
            }


            // Installed only after the programmatic checks above, so only user choices write
            // preferences.
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                for (j in 0 until radioGroup.childCount) {
                    val radioButton = radioGroup.getChildAt(j) as RadioButton
                    if (radioButton.id == checkedId) {
                        // Walks the children to find the checked id, parses its tag and stops at
                        // the first match.
                        val time = radioButton.tag.toString().toInt()
                        if (time < 0) {
                            DozeSettings.putBoolean(
                                this@ImageController,
                                slideEnabledKey,
                                false
                            )
                        } else {
                            DozeSettings.putBoolean(this@ImageController, slideEnabledKey, true)
                            DozeSettings.putInt(
                                this@ImageController,
                                slideTimeoutKey,
                                time
                            )
                        }

                        break
                    }
                }

            }


            // Dialog with the inflated view, made scrollable by customView's second argument, and
            // a single positive button that only dismisses it.
            val materialDialog = MaterialDialog.Builder(this@ImageController)
                .customView(view, true)
                .title(R.string.O1)
                .positiveText(R.string.k0)
                .onPositive(DismissButtonListener())
                .backgroundColorRes(R.color.c)

                .positiveColorRes(R.color.q)
                .neutralColorRes(R.color.q)

            AlertHelper.showDialog(
                materialDialog
                    .dismissListener(NoOpDismissListener())
                    .build(), this@ImageController
            )
        }
    }

    /**
     * Redraws the screen from the session. It finishes when disconnected. Non-image media opens
     * the player screen and finishes this one. Otherwise it loads the image and title, then
     * toggles the zoom and slide buttons. With a null mediaInfo2 the image and title stay as they
     * were, but the buttons are still updated.
     */
    private suspend fun updateData() {
        if (!connectHelper.isConnected()) {
            finish()
            return
        }
        // Stored before the type check, so the identity comparison in onPlayStateChanged sees the
        // latest object even when this screen is about to close.
        currentMedia = connectHelper.mediaInfo2
        currentMedia?.let { cm ->

            if (cm.type != MediaInfo.MediaType.IMAGE) {
                connectHelper.openPlayerScreen(this, null, false)
                finish()
                return
            }
            //Load the image

            val currentUrl = cm.url
            // Skips loading for a null or blank URL, or when ImageLoadHelper reports that images
            // cannot be loaded for this context; the previous image then stays.
            if (!currentUrl.isNullOrBlank() && ImageLoadHelper.canLoadImage(this)) {
                val requestBuilder = Glide.with(this).asDrawable()
                val image = ImageLoadHelper.getImageModel(currentUrl, false)
                requestBuilder.load(image).into(binding.imageView)
            }

            //Set the title
            binding.mediaTitle.text = cm.title
        }

        // The zoom buttons are visible only when the session reports it can adjust rate.
        val canAdjustRate = connectHelper.canAdjustRate()
        ActivityUtils.setVisible(canAdjustRate,
            binding.zoomOut,
            binding.zoomIn
        )

        // Next and previous buttons follow MediaControlHelper's slide availability each time the
        // screen is redrawn.
        val hasNext = MediaControlHelper.instance.hasNextSlide()
        ActivityUtils.setVisible(hasNext,
            binding.next
        )

        val hasPrevious = MediaControlHelper.instance.hasPreviousSlide()
        ActivityUtils.setVisible(hasPrevious,
            binding.previous
        )

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ImageControllerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Black status bar, only where AppConfig says status bar color is supported.
        if (AppConfig.supportsStatusBarColor) {
            window.statusBarColor = Color.BLACK
        }
        // Toolbar setup is wrapped in a try, so any Throwable is logged and the screen still opens
        // without the custom up arrow.
        try {
            binding.toolbar.title = " "
            setSupportActionBar(binding.toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            val backArrow =
                AppCompatResources.getDrawable(this, R.drawable.g)
            // Tints the back arrow with R.color.o, applied with SRC_ATOP over the drawable.
            backArrow?.setColorFilter(
                ContextCompat.getColor(this, R.color.o),
                PorterDuff.Mode.SRC_ATOP
            )
            supportActionBar?.setHomeAsUpIndicator(backArrow)
        } catch (e: Throwable) {
            Log.w(TAG, "Must be samsung device which fails with toolbar on playing screen. ", e)
        }

        // One listener serves all nine buttons and dispatches on view id inside a main-thread
        // coroutine. Every click except help and purchase is followed by an interstitial attempt
        // ("IC_Main_Click").
        ActivityUtils.setOnClickListener(
            View.OnClickListener { view ->

                CoroutineScope(Dispatchers.Main).launch {
                    // Help and remove-ads clicks do not trigger an interstitial
                    var skipInterstitial = false
                    when (view.id) {
                        R.id.h2 -> {
                            MediaControlHelper.instance.playPrevious()
                        }
                        R.id.x2 -> {
                            // The purchase dialog's callback calls onPurchasesUpdated, which
                            // reloads ads so the banner follows the new purchase state.
                            appInformation.showPurchaseDialog(this@ImageController, "image_buy_button", {
                                this@ImageController.onPurchasesUpdated()
                            }, false)
                            skipInterstitial = true
                        }
                        R.id.a1 -> {
                            appInformation.showHelp(
                                this@ImageController,
                                null
                            )
                            skipInterstitial = true
                        }
                        R.id.f5 -> {
                            connectHelper.decreaseVolumeStep()
                        }
                        R.id.e5 -> {
                            connectHelper.increaseVolumeStep()
                        }
                        R.id.C2 -> {
                            connectHelper.rotateRight()
                        }
                        R.id.B2 -> {
                            connectHelper.rotateLeft()
                        }
                        R.id.G1 -> {
                            MediaControlHelper.instance.playNext(false)
                        }
                        R.id.T2 -> {
                            showSlideshowDelayDialog()
                        }
                    }
                    if (!skipInterstitial) {
                        tryShowInterstitial("IC_Main_Click", null, 0)
                    }
                }
            },
            binding.rotateCcw,
            binding.rotateCw,
            binding.zoomIn,
            binding.zoomOut,
            binding.help,
            binding.removeAdsButton,
            binding.next,
            binding.previous,
            binding.slideshowDialogButton
        )

        // Tries an interstitial right at creation, before ads initialization is requested below.
        tryShowInterstitial("IM_On_Create", null, 0)

        // Registered before initializeAds, so the listener is already in place when initialization
        // completes.
        GDPRUtils.addListener(adsInitializedListener)

        // The anonymous listener forwards every method to appInformation unchanged.
        appInformation.initializeAds(
            this,
            object : AnalyticsAndAdsInitializedListener {
                override fun getConsentAppId(): String? {
                    return appInformation.getConsentAppId()
                }

                override fun onGdprStatusChanged(
                    context: Context,
                    isGDPRRequired: Boolean,
                    isUserInGDPRRegion: Boolean
                ) {
                    appInformation.onGdprStatusChanged(
                        context,
                        isGDPRRequired,
                        isUserInGDPRRegion
                    )
                }

                override fun initAnalyticsAndAds(
                    context: Context,
                    oneAdUnitID: String,
                    analyticsAndAdsInitializedListener: AnalyticsAndAdsInitializedListener,
                    consentAlreadyGiven: Boolean?
                ) {
                    appInformation.initAnalyticsAndAds(
                        context,
                        oneAdUnitID,
                        analyticsAndAdsInitializedListener,
                        consentAlreadyGiven
                    )
                }

                override fun getPrivacyPolicyUrl(): String {
                    return appInformation.getPrivacyPolicyUrl()
                }
            }
        )
    }


    /**
     * Requests Amazon bid data only when ads are allowed, Amazon is enabled and GDPR is
     * initialized. Tablets request the leaderboard size, and everything else requests the standard
     * banner size.
     */
    fun loadAmazonBanner() {
        if (isAdsAllowed() && AdConfig.isAmazonEnabled()) {
            if (GDPRUtils.initialized) {
                val adRequest = DTBAdRequest()
                val size = if (ActivityUtils.isTablet(this)) {
                    //tablet
                    DTBAdSize(
                        MaxAdFormat.LEADER.size.width,
                        MaxAdFormat.LEADER.size.height,
                        "AMAZON_LEADER_SLOT_UUID"
                    )
                } else {
                    DTBAdSize(
                        MaxAdFormat.BANNER.size.width,
                        MaxAdFormat.BANNER.size.height,
                        "AMAZON_BANNER_SLOT_UUID"
                    )

                }
                adRequest.setSizes(size)
                val isAmazonAdsEnabled = AdManager.isAmazonAllowed()
                // A null answer from isAmazonAllowed counts as allowed; only an explicit false
                // skips the request.
                if (isAmazonAdsEnabled == null || isAmazonAdsEnabled) {
                    adRequest.loadAd(object : DTBAdCallback {
                        override fun onFailure(adError: AdError) {
                            Log.w(TAG, "Error ${adError.message} : ${adError.code}")
                            // Success and failure are both attached to the banner as local extras,
                            // so its next MAX request can use them. If the banner has been cleared
                            // by then, the result is dropped.
                            bannerAdView?.setLocalExtraParameter("amazon_ad_error", adError)
                        }


                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            bannerAdView?.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        }

                    })
                }

            }
        }
    }


    override fun onBillingError(code: Int, debugMessage: String) {
        // The numeric code is turned into a string to fill the first format argument of
        // R.string.w1.
        val errorMessage = getString(R.string.w1, "" + code, debugMessage)
        AlertHelper.showMessage(
            this,
            getString(R.string.U0),
            errorMessage,
            null
        )
    }

    /**
     * Called from the listener itself after it fires and from onStop, so a late ads initialization
     * does not load ads into a stopped screen.
     */
    protected fun unregisterAdsInitializedListener() {
        GDPRUtils.removeListener(adsInitializedListener)
    }

    /**
     * Always false for this screen.
     */
    override fun isYouTubeShowing(): Boolean {
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroys the MaxAdView and empties adLayout once the activity is gone.
        clearBanner()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // All three menu ids, including the up arrow, go back through handleBackAction.
        when (item.itemId) {
            R.id.f1 -> {
                handleBackAction()
            }
            R.id.g1 -> {
                handleBackAction()
            }
            android.R.id.home -> {
                handleBackAction()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        // Unregisters mediaConsumer and unlocks the device before super.onPause, mirroring
        // onResume.
        connectHelper.onActivityPaused(this, findViewById<CheckableImageButton>(R.id.e0), mediaConsumer, null)
        connectHelper.setDeviceLocked(false)
        appInformation.onActivityPaused(this)
        super.onPause()
    }

    /** Volume keys go to the session first. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = connectHelper.handleKeyEvent(event) || super.dispatchKeyEvent(event)

    /**
     * Preloads an interstitial and registers mediaConsumer with the R.id.e0 button, then locks the
     * device. Ads load here only if GDPR is already initialized; otherwise adsInitializedListener
     * loads them later. updateData runs last, in a main-thread coroutine.
     */
    override fun onResume() {
        super.onResume()
        loadInterstitial()
        appInformation.onActivityResumed(this)
        connectHelper.onActivityResumed(this, findViewById<CheckableImageButton>(R.id.e0), mediaConsumer, null)
        connectHelper.setDeviceLocked(true)
        if (GDPRUtils.initialized) {
            loadAds()
        }
        CoroutineScope(Dispatchers.Main).launch {
            updateData()
        }
    }

    /**
     * Stops listening for ads initialization once the screen is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        unregisterAdsInitializedListener()
    }
}
