/*
 * Holds an image's url, size, label, ratio and validity flag, and converts itself to a TTImage
 * only when isAvailable reports a usable url and size.
 */
package com.bytedance.sdk.openadsdk.core.model;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTImage;

/**
 * 图片资源的配置
 * */
public class ImageInfo {
    private String url;
    private int width;
    private String label;
    private int height;
    private double ratio;
    private boolean valid;

    public ImageInfo() {
    }

    /**
     * Returns null for a null argument or one that fails isAvailable. Otherwise it passes height
     * before width, then url and ratio, to the TTImage constructor.
     */
    public static TTImage toTTImage(ImageInfo imageInfo) {
        if (imageInfo == null || !imageInfo.isAvailable()) {
            return null;
        }
        return new TTImage(imageInfo.getHeight(), imageInfo.getWidth(), imageInfo.getUrl(), imageInfo.getRatio());
    }

    public String getUrl() {
        return url;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public double getRatio() {
        return ratio;
    }

    /**
     * Requires a non-empty url and strictly positive width and height, so a 0x100 image is
     * unavailable. The separate valid flag plays no part here.
     */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(this.url) && this.width > 0 && this.height > 0;
    }

    public boolean isValid() {
        return valid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
