/*
 * Stand-in for AppLovin MAX's interstitial. No network: loadAd makes the ad ready and showAd
 * "shows" it at once (displayed, then hidden), telling the listener on the main thread.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MaxAd ad;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        ad = new MaxAd(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void loadAd() {
        handler.post(() -> {
            if (destroyed) return;
            ready = true;
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    /**
     * MAX opens a full-screen ad and calls onAdHidden only once the user closes it; this stub
     * shows nothing and posts displayed, then hidden, straight away.
     */
    public void showAd(String placement) {
        if (!isReady()) {
            handler.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(ad, new MaxError(-23, "Ad not ready"));
            });
            return;
        }
        ready = false;
        ad.setPlacement(placement);
        handler.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        handler.post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
