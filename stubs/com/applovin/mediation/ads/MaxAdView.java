/*
 * Stand-in for AppLovin MAX's banner view. No network: a load makes the banner "loaded" and
 * tells the listener on the main thread; the view itself stays empty.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final MaxAd ad;
    private final Map<String, Object> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        ad = new MaxAd(adUnitId, format);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        extraParameters.put(key, value);
    }

    /**
     * This stub never fetches or shows a banner and always reports onAdLoaded, while MAX loads
     * over the network and can call onAdLoadFailed.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) listener.onAdLoaded(ad);
        });
    }

    public void startAutoRefresh() {
        loadAd();
    }

    public void destroy() {
        destroyed = true;
    }
}
