// Stand-in for Pangle SDK's ad slot (not served): the request's code id, bid markup and sizes; set through the builder.
package com.bytedance.sdk.openadsdk;

import java.util.HashMap;
import java.util.Map;

public class AdSlot {
    private String codeId;
    private String bidAdm;
    private int adCount = 1;
    private int imgWidth;
    private int imgHeight;
    private final Map<String, Object> requestExtraMap = new HashMap<>();

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setBidAdm(String bidAdm) {
            slot.bidAdm = bidAdm;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.imgWidth = width;
            slot.imgHeight = height;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }

    public static int getPosition(int adType) {
        return adType == 3 ? 5 : 3;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getBidAdm() {
        return bidAdm;
    }

    /**
     * These give a fixed null in this stub, while the SDK's builder can set the ad id, creative
     * id, ext and user data.
     */
    public String getAdId() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }

    public String getExt() {
        return null;
    }

    public String getUserData() {
        return null;
    }

    public int getImgAcceptedWidth() {
        return imgWidth;
    }

    public int getImgAcceptedHeight() {
        return imgHeight;
    }

    /**
     * This stub echoes the image sizes here, while the SDK keeps a separate express view size set
     * through its builder.
     */
    public float getExpressViewAcceptedWidth() {
        return imgWidth;
    }

    public float getExpressViewAcceptedHeight() {
        return imgHeight;
    }

    public boolean isSupportDeepLink() {
        return true;
    }

    public int getNativeAdType() {
        return 0;
    }

    public int getAdCount() {
        return adCount;
    }

    public int getIsRotateBanner() {
        return 0;
    }

    public int getRotateTime() {
        return 0;
    }

    public int getRotateOrder() {
        return 0;
    }

    public Map<String, Object> getRequestExtraMap() {
        return requestExtraMap;
    }
}
