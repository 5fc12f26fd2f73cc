// Stand-in for Pangle SDK's ad material (not served): id, title, icon, images, video.
package com.bytedance.sdk.openadsdk.core.model;

import java.util.ArrayList;
import java.util.List;

public class MaterialMeta {
    public static class VideoInfo {
        private final String url;

        public VideoInfo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public int id;
    public String title;
    public ImageInfo icon;
    public final List<ImageInfo> images = new ArrayList<>();
    public VideoInfo videoInfo;

    /** The time part of "time_version"; 0 when absent. */
    public static long parseTime(String s) {
        try {
            return Long.parseLong(s.split("_")[0]);
        } catch (Exception e) {
            return 0L;
        }
    }

    /** The version part of "time_version"; 0 when absent. */
    public static int parseVersion(String s) {
        try {
            return Integer.parseInt(s.split("_")[1]);
        } catch (Exception e) {
            return 0;
        }
    }

    public Object getLoadedAd() {
        return null;
    }

    public ImageInfo getIconUrl() {
        return icon;
    }

    public ImageInfo getCoverUrl() {
        return images.isEmpty() ? null : images.get(0);
    }

    public List<ImageInfo> getImageList() {
        return images;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
