// Stand-in for Pangle SDK's image descriptor (not served).
package com.bytedance.sdk.openadsdk;

/**
 * This stub has no getImageUrl or getDuration, unlike the SDK's TTImage, so its URL and duration
 * cannot be read back.
 */
public class TTImage {
    private final int height;
    private final int width;
    private final String imageUrl;
    private final double duration;

    public TTImage(int height, int width, String imageUrl, double duration) {
        this.height = height;
        this.width = width;
        this.imageUrl = imageUrl;
        this.duration = duration;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
