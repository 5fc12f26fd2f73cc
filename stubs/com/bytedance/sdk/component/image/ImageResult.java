// Stand-in for Pangle SDK's image load result (not served).
package com.bytedance.sdk.component.image;

public class ImageResult {
    private final int size;

    public ImageResult(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public boolean isFromCache() {
        return false;
    }
}
