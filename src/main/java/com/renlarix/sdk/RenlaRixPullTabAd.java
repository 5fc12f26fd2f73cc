/*
 * Wraps one pull-tab ad placement around a replaceable AdController. The constructor builds an
 * AdInstanceInfo and a shared ObservableConfig holding that info and an error callback, adjusts
 * the placement ID for test mode, and then creates the controller unless skipInit is set. loadAd
 * and showAd post their work to a handler, and the show path refuses when no ad is loaded. The
 * controller reports events through one listener built by createListener. That listener records
 * telemetry, forwards events to the app's Listener, and swaps in a fresh controller on close,
 * expiry or update. loadAd, showAd, setTestMode, isTestMode and the constructor catch every
 * Throwable and log it through StabilityHelper instead of throwing.
 */
package com.renlarix.sdk;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.rtb.MfxMediaType;
import com.renlarix.sdk.telemetry.TelemetrySdkActionFactory;
import com.renlarix.sdk.telemetry.TelemetrySdkActionType;
import com.renlarix.sdk.utils.AdErrorCallback;
import com.renlarix.sdk.utils.PlacementUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Bid info and load state come from whichever AdController is current; that field is replaced over
 * the object's life, so each call reads it anew.
 */
public class RenlaRixPullTabAd implements WinningBidInfoSource {

    /**
     * loadAd and showAd post to this handler, so controller work runs later on its thread rather
     * than inside the caller's call.
     */
    @NonNull
    private final Handler handler = Utils.getHandler();

    @NonNull
    private final AdController.AdType adType = AdController.AdType.PULLTAB;

    /**
     * Created once and kept across controller replacements, so all telemetry and config for this
     * placement share one instance record.
     */
    @NonNull
    private final AdInstanceInfo adInstanceInfo;

    protected Activity activity;
    protected String placementId;
    /**
     * Shared with each controller; it holds AD_INSTANCE_INFO, AD_ERROR_CALLBACK and the test-mode
     * state that PlacementUtil reads and writes.
     */
    protected ObservableConfig observableConfig;
    /**
     * Built once and handed to every replacement controller through newInstance, so events from
     * new controllers still arrive here.
     */
    protected AdController.AdListener adControllerListener;
    /**
     * Stays null until init() runs, and also stays null if construction failed before init; the
     * public methods check for null before using it.
     */
    protected AdController adController;
    /**
     * The app's listener may be null, and every forward checks for that before calling it.
     */
    protected Listener adListener;

    /**
     * RenlaRixPullTabAd - used to show a pull tab
     *
     * @param activity    The Activity to launch the pull tab ad from
     * @param placementId The ID of the placement to load this PullTab ad object for
     */
    public RenlaRixPullTabAd(@NonNull final Activity activity, @NonNull final String placementId) {
        // Passes skipInit as false, so the controller is created during construction.
        this(activity, placementId, false);
    }

    /**
     * With skipInit true, adController stays null, so loadAd does nothing and isLoaded returns
     * false until init() is called.
     */
    RenlaRixPullTabAd(@NonNull final Activity activity, @NonNull final String placementId, boolean skipInit) {
        this.activity = activity;
        this.placementId = placementId;

        // This call and the telemetry below sit outside the try, so a failure here propagates out
        // of the constructor, while failures later in the body are only logged.
        adInstanceInfo = new AdInstanceInfo(this, adType.getValue(), placementId);
        adInstanceInfo.getTelemetryAgent().onAction(
                TelemetrySdkActionFactory.createAdInstanceAction(TelemetrySdkActionType.AD_INSTANCE_CREATED, adInstanceInfo, null));

        // On any Throwable the object still exists, possibly with no controller, and later calls
        // degrade to no-ops or false.
        try {
            observableConfig = new ObservableConfig();
            observableConfig.setValue(ObservableConfigKey.AD_INSTANCE_INFO, adInstanceInfo);

            // The callback reads adListener when it fires, so a listener set after construction
            // still gets errors; exceptions thrown by the listener are logged, not rethrown.
            final AdErrorCallback adErrorCallback = (adError, errorMessageCustom) -> {
                try {
                    RenlaRix.logDebug("Ad Error: " + adError);
                    if (adListener != null) {
                        adListener.onAdError(adError);
                    }
                } catch (Throwable e) {
                    StabilityHelper.logException(RenlaRixPullTabAd.this, e);
                }
            };
            observableConfig.setValue(ObservableConfigKey.AD_ERROR_CALLBACK, adErrorCallback);

            // This must run after the config is filled and before init, because detection writes
            // into observableConfig and may rewrite placementId before the controller receives it.
            detectTestModeFromPlacementId();

            // Created before init() because init passes it to the controller.
            adControllerListener = createListener();

            if (!skipInit) {
                init();
            }
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
    }

    private AdController.AdListener createListener() {
        return new AdController.AdListener() {

            @Override
            public Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable {
                return new HashSet<>(
                        Arrays.asList(MfxMediaType.BANNER)
                );
            }

            @Override
            public void onAdClicked() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdLifecycleAction("onAdClicked", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdLifecycleAction("onAdClosed", adInstanceInfo, null));
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdInstanceAction(TelemetrySdkActionType.AD_INSTANCE_DESTROYED, adInstanceInfo, null));

                // The replacement is made from the old controller before that one is destroyed and
                // unhooked. The app's onAdClosed fires only after the swap, so isLoaded and loadAd
                // called from it act on the fresh controller.
                AdController newAdController = adController.newInstance(adControllerListener);

                adController.destroy();
                adController.adListener = null;
                adController = newAdController;

                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }

            @Override
            public void onAdControllerUpdated(final AdController newAdController) throws Throwable {
                RenlaRix.logDebug("[PullTab::RtbCacheMonitor] onAdControllerUpdated");

                // Hooks the new controller to this listener before the old one is detached, so no
                // callback window is left without a listener.
                newAdController.adListener = adControllerListener;

                adController.adListener = null; // stop callbacks from the previous AdController
                adController.destroy();
                adController = newAdController;
            }

            @Override
            public void onAdError(AdError error) throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdLifecycleAction("onAdError", adInstanceInfo,
                                error != null ? error.getErrorMessage() : null));

                // A runtime error is routed by controller state: NOT_FILLED becomes onAdNotFilled
                // and RENDERED forwards the error. In any other state, for example while loading,
                // only telemetry records it and the app hears nothing.
                if (error == AdError.AD_RUNTIME_ERROR) {
                    if (adController.adState == AdController.AdState.NOT_FILLED) {
                        if (adListener != null) {
                            adListener.onAdNotFilled();
                        }
                    } else if (adController.adState == AdController.AdState.RENDERED) {
                        if (adListener != null) {
                            adListener.onAdError(AdError.AD_RUNTIME_ERROR);
                        }
                    }
                } else {
                    if (adListener != null) {
                        adListener.onAdError(error);
                    }
                }
            }

            @Override
            public void onAdExpired() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdLifecycleAction("onAdExpired", adInstanceInfo, null));

                // Unlike onAdClosed, a failure in destroy is caught here, so the new controller is
                // still installed and the app is still told of the expiry.
                AdController newAdController = adController.newInstance(adControllerListener);

                try {
                    adController.destroy();
                    adController = null;
                } catch (Throwable e) {
                    StabilityHelper.logException(this, e);
                }

                adController = newAdController;

                if (adListener != null) {
                    adListener.onAdExpired();
                }
            }

            @Override
            public void onAdLoaded() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdLifecycleAction("onAdLoaded", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdNotFilled(int reason) throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdLifecycleAction("onAdNotFilled", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdNotFilled();
                }
            }

            @Override
            public void onAdRendered() throws Throwable {
                adInstanceInfo.getTelemetryAgent().onAction(
                        TelemetrySdkActionFactory.createAdLifecycleAction("onAdRendered", adInstanceInfo, null));

                if (adListener != null) {
                    adListener.onAdRendered();
                }
            }

            @Override
            public void onFullscreenChanged(boolean wentFullscreen) throws Throwable {
                // Only the change into fullscreen is reported, as onAdPulled; leaving fullscreen
                // produces no callback.
                if (wentFullscreen) {
                    adInstanceInfo.getTelemetryAgent().onAction(
                            TelemetrySdkActionFactory.createAdLifecycleAction("onAdPulled", adInstanceInfo, null));

                    if (adListener != null) {
                        adListener.onAdPulled();
                    }
                }
            }

        };
    }

    /**
     * Returns without effect if the config or the ID is missing; otherwise PlacementUtil may hand
     * back a different placement ID, which replaces the field.
     */
    private void detectTestModeFromPlacementId() throws Throwable {
        if (observableConfig == null) {
            return;
        }
        if (placementId == null) {
            return;
        }
        PlacementUtil.detectTestMode(placementId, observableConfig, (newPlacementId) -> {
            placementId = newPlacementId;
        });
    }

    private void loadAdInternal() {
        try {
            // The controller is null when init was skipped or construction failed; the load is
            // then dropped silently.
            if (adController == null) {
                return;
            }
            adInstanceInfo.getTelemetryAgent().onAction(
                    TelemetrySdkActionFactory.createAdInstanceAction(TelemetrySdkActionType.AD_LOAD_REQUESTED, adInstanceInfo, null));
            adController.loadAd();
        } catch (Throwable t) {
            // Load failures go to StabilityHelper tagged AD_LOAD_ERROR instead of being thrown on
            // the handler thread.
            StabilityHelper.logAdErrorException(RenlaRixPullTabAd.this, t, observableConfig, AdError.AD_LOAD_ERROR);
        }
    }

    @Override
    @Nullable
    public WinningBidInfo getWinningBidInfo() {
        // Returns null when there is no controller, for example after skipInit.
        if (adController == null) {
            return null;
        }
        return adController.getWinningBidInfo();
    }

    private void showAdInternal() {
        try {
            // A show with nothing loaded only logs an error; the app's listener gets no callback.
            if (!isLoaded()) {
                RenlaRix.logError("PullTab Ad failed to show because there is no ad loaded. " +
                        "Ensure that you call loadAd() and check that an ad is loaded before calling showAd().");
                return;
            }
            adInstanceInfo.getTelemetryAgent().onAction(
                    TelemetrySdkActionFactory.createAdInstanceAction(TelemetrySdkActionType.AD_SHOW_REQUESTED, adInstanceInfo, null));
            adController.showFullscreenAd();
        } catch (Throwable e) {
            StabilityHelper.logAdRenderingException(this, e, observableConfig);
        }
    }

    /**
     * Queries whether or not there is an ad loaded.
     *
     * @return Whether or not an ad is loaded.
     */
    public boolean isLoaded() {
        // Both this and isLoading return false when no controller exists.
        return adController != null && adController.isAdLoaded();
    }

    /**
     * Queries whether or not an ad is loading.
     *
     * @return Whether or not ad is loading.
     */
    public boolean isLoading() {
        return adController != null && adController.isAdLoading();
    }

    /**
     * Returns whether or not ad is loading / bound in test mode.
     *
     * @return Whether or not ad is in test mode.
     */
    public boolean isTestMode() {
        try {
            // Reads the flag from the shared config; any failure is logged and reported as false.
            return PlacementUtil.isTestMode(observableConfig);
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
        return false;
    }

    /**
     * Loads an ad. When the ad is loaded, the ad object's AdListener will be notified.
     */
    public void loadAd() {
        try {
            // Posting means loadAd returns before loading starts, so isLoading may still be false
            // right after this call.
            handler.post(this::loadAdInternal);
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
    }

    /**
     * Registers an AdListener to listen for lifecycle events on the ad.
     *
     * @param adListener AdListener
     */
    public void setListener(Listener adListener) {
        // The field is assigned directly; each callback reads it at the moment it fires.
        this.adListener = adListener;
    }

    /**
     * Allows for ads to be requested in test mode.
     *
     * @param testMode boolean test mode
     */
    public void setTestMode(boolean testMode) {
        try {
            // The telemetry action is recorded only when the config update succeeds, because an
            // exception skips it.
            PlacementUtil.setTestMode(observableConfig, testMode);
            adInstanceInfo.getTelemetryAgent().onAction(
                    TelemetrySdkActionFactory.createAdInstanceSetTestModeAction(testMode, adInstanceInfo));
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
    }

    /**
     * Requests that the ad be shown / pulled to the screen.
     */
    public void showAd() {
        try {
            // As with loadAd, the call returns before the show runs; rendering failures go through
            // logAdRenderingException.
            handler.post(this::showAdInternal);
        } catch (Throwable e) {
            StabilityHelper.logException(this, e);
        }
    }

    /**
     * This is a package-private factory, so a subclass in the package can supply a different
     * controller; the adType field is always passed through.
     */
    AdController createAdController(
            Activity activity,
            String placementId,
            AdInstanceInfo adInstanceInfo,
            int width,
            int height,
            ObservableConfig observableConfig,
            AdController.AdListener adControllerListener
    ) throws Throwable {
        return new AdController(
                activity,
                placementId,
                adType,
                adInstanceInfo,
                width,
                height,
                observableConfig,
                adControllerListener
        );
    }

    /**
     * Creates the controller with width and height set to -1, then passes the activity to
     * AppLifecycleHelper.tryToRefreshFirstActivity.
     */
    void init() throws Throwable {
        adController = createAdController(
                activity,
                placementId,
                adInstanceInfo,
                -1, // width not set
                -1, // height not set
                observableConfig,
                adControllerListener
        );

        AppLifecycleHelper.tryToRefreshFirstActivity(activity);
    }

    /**
     * Listener interface for ad events.
     */
    public interface Listener extends BaseAdListener {
        /**
         * Called when the pull tab has been closed.
         */
        void onAdClosed() throws Throwable;

        /**
         * Called when the pull tab is pulled to fullscreen.
         */
        void onAdPulled() throws Throwable;
    }
}
