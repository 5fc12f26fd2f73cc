// Stand-in for Pangle SDK's callback wrapper (not served): forwards to the wrapped callback when there is one.
package com.bytedance.sdk.openadsdk.core.wrapper;

import com.bytedance.sdk.openadsdk.core.NetApi;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.LoadInfo;

public class AdCallbackWrapper implements NetApi.AdCallback {
    private final NetApi.AdCallback callback;

    public AdCallbackWrapper(NetApi.AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(int code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    @Override
    public void onSuccess(AdInfo adInfo, LoadInfo loadInfo) {
        if (callback != null) {
            callback.onSuccess(adInfo, loadInfo);
        }
    }
}
