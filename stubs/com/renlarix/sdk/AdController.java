package com.renlarix.sdk;

import android.app.Activity;
import android.content.Context;

import com.renlarix.sdk.ad.rendering.ExtendedController;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.internal.RtbAuctioneer;
import com.renlarix.sdk.internal.RtbPlacements;
import com.renlarix.sdk.internal.RtbResponse;
import com.renlarix.sdk.mraid.MraidAdRendererContainer;
import com.renlarix.sdk.mraid.ext.PullTabAdController;
import com.renlarix.sdk.rtb.MfxMediaType;
import com.renlarix.sdk.telemetry.TelemetryAgent;
import com.renlarix.sdk.utils.PlacementUtil;

import org.json.JSONObject;

import java.util.Set;

/**
 * Stand-in for the ad SDK's AdController: loads an ad by an RTB auction over the placement's
 * endpoints (RtbPlacements), watches the won bid's cache age (RtbCacheMonitor) and shows the bid's
 * markup as a pull tab. Tells its AdListener what happens (load, render, click, close).
 */
public class AdController {
    AdListener adListener;
    AdState adState = AdState.IDLE;

    private final Activity activity;
    private final String placementId;
    private final AdType adType;
    private final AdInstanceInfo adInstanceInfo;
    private final int adWidth;
    private final int adHeight;
    private final ObservableConfig observableConfig;
    private RtbAuctioneer auctioneer;
    private RtbResponse.RtbBid winningBid;
    private RtbCacheMonitor cacheMonitor;
    private ExtendedController extendedController;

    public AdController(Activity activity, String placementId, AdType adType, AdInstanceInfo adInstanceInfo,
                        int adWidth, int adHeight, ObservableConfig observableConfig, AdListener adListener) {
        this.activity = activity;
        this.placementId = placementId;
        this.adType = adType;
        this.adInstanceInfo = adInstanceInfo;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.observableConfig = observableConfig;
        this.adListener = adListener;
        RenlaRix.initSdkServices(activity);
    }

    public AdController newInstance(AdListener listener) {
        return new AdController(activity, placementId, adType, adInstanceInfo, adWidth, adHeight, observableConfig, listener);
    }

    public void loadAd() throws Throwable {
        adState = AdState.LOADING;
        auctioneer = new RtbAuctioneer(RtbPlacements.getPlacement(placementId), this, false,
                (auctioneer, winner, failureReason) -> onAuctionComplete(winner, failureReason));
        auctioneer.startAuction();
    }

    private void onAuctionComplete(RtbResponse.RtbBid winner, int failureReason) throws Throwable {
        if (winner == null) {
            adState = AdState.NOT_FILLED;
            adListener.onAdNotFilled(failureReason);
            return;
        }
        winningBid = winner;
        adState = AdState.LOADED;
        cacheMonitor = new RtbCacheMonitor(this, createCacheMonitorListener());
        cacheMonitor.startMonitor();
        adListener.onAdLoaded();
    }

    private RtbCacheMonitor.Listener createCacheMonitorListener() {
        return new RtbCacheMonitor.Listener() {
            @Override
            public void onNewRtbRequested() {
            }

            @Override
            public void onNewAdLoadFailed() {
            }

            @Override
            public void onNewAdFullyLoaded(AdController adController) throws Throwable {
                adListener.onAdControllerUpdated(adController);
            }

            @Override
            public void onAdExpired() throws Throwable {
                adListener.onAdExpired();
            }

            @Override
            public void onRtbCacheExpired() {
            }
        };
    }

    /** Shows the won markup as a pull tab over the activity. */
    public void showFullscreenAd() throws Throwable {
        if (cacheMonitor != null) {
            cacheMonitor.destroy();
            cacheMonitor = null;
        }
        PullTabAdController controller = new PullTabAdController();
        controller.setAdSize(adWidth, adHeight);
        controller.setListener(new ExtendedController.Listener() {
            @Override
            public void onAdLifecycleEvent(AdLifecycleEvent event) throws Throwable {
                if (event == PullTabAdController.PullTabAdLifecycleEvent.PULLTAB_CHANGE_STATE_TO_REVEALED) {
                    adListener.onFullscreenChanged(true);
                }
            }

            @Override
            public void onAdReadyToClose() throws Throwable {
                controller.unbindContent();
                adState = AdState.CLOSED;
                adListener.onAdClosed();
            }
        });
        extendedController = controller;
        MraidAdRendererContainer content = new MraidAdRendererContainer(activity, winningBid.getAdm(), () -> {
            try {
                controller.requestClose();
            } catch (Throwable t) {
                StabilityHelper.logException(this, t);
            }
        }, () -> {
            try {
                adListener.onAdClicked();
            } catch (Throwable t) {
                StabilityHelper.logException(this, t);
            }
        });
        controller.bindContent(content, activity);
        controller.onAdmLoaded();
        adState = AdState.RENDERED;
        adListener.onAdRendered();
    }

    public void destroy() throws Throwable {
        if (auctioneer != null) {
            auctioneer.destroy();
        }
        if (cacheMonitor != null) {
            cacheMonitor.destroy();
        }
        if (extendedController != null) {
            extendedController.unbindContent();
        }
    }

    public boolean isAdLoaded() {
        return adState == AdState.LOADED;
    }

    public boolean isAdLoading() {
        return adState == AdState.LOADING;
    }

    public WinningBidInfo getWinningBidInfo() {
        return winningBid == null ? null : new WinningBidInfo(winningBid.getPrice(), winningBid.getCurrency());
    }

    public Activity getRenderingActivity() {
        return activity;
    }

    public Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable {
        return adListener.getDefaultMfxMediaTypes();
    }

    public Context getContext() {
        return activity;
    }

    public AdType getAdType() {
        return adType;
    }

    public AdInstanceInfo getAdInstanceInfo() {
        return adInstanceInfo;
    }

    public boolean isLockedSessionTestMode() {
        return PlacementUtil.isTestMode(observableConfig);
    }

    public ObservableConfig getObservableConfig() {
        return observableConfig;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public TelemetryAgent getTelemetryAgent() {
        return adInstanceInfo.getTelemetryAgent();
    }

    public ExtendedController getExtendedController() {
        return extendedController;
    }

    public enum AdType {
        PULLTAB("pulltab"),
        INTERSTITIAL("interstitial"),
        REWARDED("rewarded");

        private final String value;

        AdType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AdState {
        IDLE,
        LOADING,
        LOADED,
        NOT_FILLED,
        RENDERED,
        CLOSED
    }

    public interface AdListener {
        Set<MfxMediaType> getDefaultMfxMediaTypes() throws Throwable;

        void onAdClicked() throws Throwable;

        void onAdClosed() throws Throwable;

        void onAdControllerUpdated(AdController adController) throws Throwable;

        void onAdError(AdError error) throws Throwable;

        void onAdExpired() throws Throwable;

        void onAdLoaded() throws Throwable;

        void onAdNotFilled(int reason) throws Throwable;

        void onAdRendered() throws Throwable;

        void onFullscreenChanged(boolean inFullscreen) throws Throwable;
    }
}
