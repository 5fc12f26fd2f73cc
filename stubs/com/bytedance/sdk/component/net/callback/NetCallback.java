// Stand-in for Pangle SDK's HTTP callback (not served).
package com.bytedance.sdk.component.net.callback;

import com.bytedance.sdk.component.net.NetResponse;
import com.bytedance.sdk.component.net.request.BaseRequest;

import java.io.IOException;

public interface NetCallback {
    void onResponse(BaseRequest request, NetResponse response);

    void onFailure(BaseRequest request, IOException e);
}
