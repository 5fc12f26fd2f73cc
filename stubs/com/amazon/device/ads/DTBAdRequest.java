/*
 * Stand-in for Amazon APS's bid request. No network: once AdRegistration has an app key the
 * request succeeds with a response for the asked sizes, else it fails; told on the main thread.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private List<DTBAdSize> sizes;

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(DTBAdCallback callback) {
        boolean registered = AdRegistration.isInitialized();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registered) {
                callback.onSuccess(new DTBAdResponse(sizes));
            } else {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "AdRegistration has no app key"));
            }
        });
    }
}
