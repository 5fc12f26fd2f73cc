// Stand-in for Pangle SDK's image loader (not served): downloads the image over HTTP and reports its size.
package com.bytedance.sdk.openadsdk.image;

import com.bytedance.sdk.component.image.ImageCallback;
import com.bytedance.sdk.component.image.ImageResult;
import com.bytedance.sdk.component.net.NetResponse;
import com.bytedance.sdk.component.net.request.GetRequest;
import com.bytedance.sdk.openadsdk.core.model.ImageInfo;

public final class ImageLoader {
    private final String url;

    private ImageLoader(String url) {
        this.url = url;
    }

    public static ImageLoader load(ImageInfo info) {
        return new ImageLoader(info.getUrl());
    }

    public static ImageLoader load(String url) {
        return new ImageLoader(url);
    }

    public void start(ImageCallback callback) {
        GetRequest request = new GetRequest();
        request.setUrl(url);
        request.enqueue(new com.bytedance.sdk.component.net.callback.NetCallback() {
            @Override
            public void onResponse(com.bytedance.sdk.component.net.request.BaseRequest r, NetResponse response) {
                if (response.isSuccess()) {
                    callback.onSuccess(new ImageResult(response.getBody().length()));
                } else {
                    callback.onFailed(response.getCode(), response.getMessage(), null);
                }
            }

            @Override
            public void onFailure(com.bytedance.sdk.component.net.request.BaseRequest r, java.io.IOException e) {
                callback.onFailed(-1, String.valueOf(e), e);
            }
        });
    }
}
