// Stand-in for Pangle SDK's network interface (not served), as AdRequestManager implements it.
package com.bytedance.sdk.openadsdk.core;

import com.bytedance.sdk.component.adexpress.template.model.TemplateModel;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.AdRequestExtra;
import com.bytedance.sdk.openadsdk.core.model.LoadInfo;
import com.bytedance.sdk.openadsdk.event.UploadResult;

import java.util.List;

import org.json.JSONObject;

public interface NetApi<T> {
    interface AdCallback {
        void onError(int code, String message);

        void onSuccess(AdInfo adInfo, LoadInfo loadInfo);
    }

    interface ConfigCallback {
        void onError(int code, String message);

        void onSuccess(AdRequestManager.ConfigResponse response);
    }

    void loadAd(AdSlot adSlot, AdRequestExtra extra, int adType, AdCallback callback);

    UploadResult uploadEvents(List<T> events);

    UploadResult uploadStats(JSONObject stats);

    void fetchConfig(JSONObject request, ConfigCallback callback);

    TemplateModel fetchTemplateModel();

    void reportUrl(String url);

    void sendFilterWords(String adId, List<FilterWord> filterWords);

    void sendEvent(JSONObject events, String url);

    JSONObject decryptResponse(JSONObject response);
}
