// Stand-in for Pangle SDK's image load callback (not served).
package com.bytedance.sdk.component.image;

public interface ImageCallback {
    void onFailed(int code, String message, Throwable throwable);

    void onSuccess(ImageResult result);
}
