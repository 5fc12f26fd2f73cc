/*
 * Builds, signs and sends the SDK's ad-load, event-upload, stats, filter-word and config requests,
 * and turns the server replies into callbacks or UploadResult values. loadAd moves work off the
 * main thread into requestAd. requestAd either parses bid markup already carried by the slot, or
 * assembles a body through buildRequestBody (app, device, user-extra and one slot section, then a
 * signature, then encryption) and posts it asynchronously. Ad replies pass through decryptResponse
 * and AdResponse.fromJson before the callback runs and materials are preloaded. uploadEvents,
 * uploadStats and fetchTemplateModel block on the calling thread. The instance fields serverTime
 * and serverVersion are refreshed from the first event of each upload batch and then written into
 * that batch's device section.
 */
package com.bytedance.sdk.openadsdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.bykv.vk.openvk.component.video.api.utils.DigestUtil;
import com.bytedance.JProtect;
import com.bytedance.sdk.component.adexpress.template.cache.TemplateCache;
import com.bytedance.sdk.component.adexpress.template.model.TemplateInfo;
import com.bytedance.sdk.component.adexpress.template.model.TemplateModel;
import com.bytedance.sdk.component.image.ImageCallback;
import com.bytedance.sdk.component.image.ImageResult;
import com.bytedance.sdk.component.net.NetResponse;
import com.bytedance.sdk.component.net.callback.NetCallback;
import com.bytedance.sdk.component.net.request.BaseRequest;
import com.bytedance.sdk.component.net.request.GetRequest;
import com.bytedance.sdk.component.net.request.PostRequest;
import com.bytedance.sdk.component.thread.NamedRunnable;
import com.bytedance.sdk.component.utils.EncryptUtils;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.component.utils.PropertyUtils;
import com.bytedance.sdk.component.utils.SignUtils;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.component.reward.RewardConstants;
import com.bytedance.sdk.openadsdk.component.reward.RewardKeys;
import com.bytedance.sdk.openadsdk.core.block.BlockManager;
import com.bytedance.sdk.openadsdk.core.model.AdConfig;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.AdRequestExtra;
import com.bytedance.sdk.openadsdk.core.model.ConfigData;
import com.bytedance.sdk.openadsdk.core.model.ImageInfo;
import com.bytedance.sdk.openadsdk.core.model.LoadInfo;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.model.ResourceInfo;
import com.bytedance.sdk.openadsdk.core.model.StatsListener;
import com.bytedance.sdk.openadsdk.core.security.HeaderSigner;
import com.bytedance.sdk.openadsdk.core.settings.SdkSettings;
import com.bytedance.sdk.openadsdk.core.settings.SdkSwitch;
import com.bytedance.sdk.openadsdk.core.settings.SettingsConstants;
import com.bytedance.sdk.openadsdk.core.wrapper.AdCallbackWrapper;
import com.bytedance.sdk.openadsdk.domain.DomainHelper;
import com.bytedance.sdk.openadsdk.event.EventReporter;
import com.bytedance.sdk.openadsdk.event.LogEvent;
import com.bytedance.sdk.openadsdk.event.UploadResult;
import com.bytedance.sdk.openadsdk.event.stats.RequestStats;
import com.bytedance.sdk.openadsdk.event.stats.UploadStats;
import com.bytedance.sdk.openadsdk.image.ImageLoader;
import com.bytedance.sdk.openadsdk.net.NetClient;
import com.bytedance.sdk.openadsdk.utils.AdUtils;
import com.bytedance.sdk.openadsdk.utils.ConnectionUtils;
import com.bytedance.sdk.openadsdk.utils.DeviceUtils;
import com.bytedance.sdk.openadsdk.utils.RomUtils;
import com.bytedance.sdk.openadsdk.utils.SystemInfo;
import com.bytedance.sdk.openadsdk.utils.TimeRecord;
import com.bytedance.sdk.openadsdk.utils.UiUtils;
import com.com.bytedance.overseas.sdk.id.AdIdProvider;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network entry point for ad loading, event uploads and config requests.
 */

public class AdRequestManager implements NetApi<LogEvent> {
    /**
     * The context given at construction; it is used for system services, screen metrics and event
     * reporting, while buildAppInfo reads its package path from InternalContainer's context
     * instead.
     */
    private final Context context;
    /**
     * Computed once in the constructor, so buildDeviceInfo keeps reporting the connectivity seen
     * at creation under this key, next to the live value it reads from ConnectionUtils.
     */
    private final String networkType;
    /**
     * The last non-zero time parsed by applyResponseTimes; it stays zero until an uploaded event
     * carries one. It is written from uploadEvents without synchronization.
     */
    private long serverTime;
    /**
     * The last non-zero version parsed by applyResponseTimes, kept the same way as serverTime.
     */
    private int serverVersion;
    /**
     * Fixed at construction from hasTestFiles and reported as 1 or 0 in buildDeviceInfo.
     */
    private final boolean isTestDevice;
    private static volatile boolean initialized;
    /**
     * Gates decryptResponse: while it is true, replies are unwrapped; otherwise the input object
     * is returned unchanged. It starts as true.
     */
    private static boolean enabled = true;

    /**
     * Shared by preloadMaterial; both methods are empty, so material preloads that go through it
     * report neither success nor failure.
     */
    private ImageCallback defaultCallback = new ImageCallback() {
        @Override
        public void onFailed(int i, String s, @Nullable Throwable throwable) {

        }

        @Override
        public void onSuccess(ImageResult result) {

        }
    };

    /**
     * Constructor
     *
     * @param ctx Application context
     */
    AdRequestManager(Context ctx) {
        // hasTestFiles and getConnectionType run only here, so the instance keeps their results
        // for its whole life.
        this.context = ctx;
        this.isTestDevice = hasTestFiles();
        this.networkType = getConnectionType();
    }

    /**
     * Convert DPI value to canonical densityBucket string
     *
     * @param dpi Device DPI value
     * @return Normalized densityBucket identifier
     */
    private static String getDensityBucket(int dpi) {
        // Only exact matches of the six standard DisplayMetrics density constants get their own
        // label. Any other dpi, such as 420 or 560, falls to the default label.
        switch (dpi) {
            case DisplayMetrics.DENSITY_HIGH:
                return Logger.decode("");
            case DisplayMetrics.DENSITY_MEDIUM:
                return Logger.decode("");
            case DisplayMetrics.DENSITY_XHIGH:
                return Logger.decode("");
            case DisplayMetrics.DENSITY_XXHIGH:
                return Logger.decode("");
            case DisplayMetrics.DENSITY_XXXHIGH:
                return Logger.decode("");
            case DisplayMetrics.DENSITY_LOW:
                return Logger.decode("");
            default:
                return Logger.decode("");
        }
    }

    /**
     * Retrieve current SIM operator via TelephonyManager
     *
     * @param context Application context
     * @return Operator code or empty string
     */
    public static String getSimOperator(Context context) {
        // Starts empty, so a missing service or any Throwable during the lookup yields an empty
        // string instead of null.
        String tmpOperator = "";
        try {
            // The service is looked up by a decoded name and cast to TelephonyManager. Any
            // failure, including a SecurityException, is swallowed by the catch below.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(SettingsConstants.decode(""));
            if (tm != null) {
                tmpOperator = tm.getSimOperator();
            }
        } catch (Throwable ignored) {
        }
        return tmpOperator;
    }

    /**
     * Build the user extra JSON for a request
     */
    public static JSONObject buildExtraParams(AdSlot adSlot) {
        // Fills the user-extra object from settings and GlobalInfo. If any step throws, filling
        // stops there and the fields put so far are still returned, so callers never get null.
        JSONObject requestObject = new JSONObject();
        try {
            SdkSettings currentSettings = InternalContainer.getSettings();
            requestObject.put(RewardConstants.decode(""), currentSettings.getAbVersion());
            requestObject.put(RewardConstants.decode(""), DeviceUtils.getRegion());
            requestObject.put(RewardConstants.decode(""), GlobalInfo.getInstance().getChildDirected());
            requestObject.put(RewardConstants.decode(""), GlobalInfo.getInstance().getGdprConsent());
            requestObject.put(RewardConstants.decode(""), InternalContainer.getSettings().getAbGroup());
            requestObject.put(RewardConstants.decode(""), GlobalInfo.getInstance().getCcpaConsent());
            // Frequency settings are added only when SlotConfig.configs has an entry for the code
            // id read as an Integer. A non-numeric code id makes Integer.valueOf throw, the catch
            // absorbs it, and the keyword and user-data fields below are then left out.
            if (adSlot != null && SlotConfig.configs.containsKey(Integer.valueOf(adSlot.getCodeId()))) {
                SlotConfig configuration = SlotConfig.configs.get(Integer.valueOf(adSlot.getCodeId()));
                if (configuration != null) {
                    requestObject.put(RewardConstants.decode(""), configuration.getCount());
                    requestObject.put(RewardConstants.decode(""), configuration.getInterval());
                    requestObject.put(RewardConstants.decode(""), configuration.getLimit());
                    requestObject.put(RewardConstants.decode(""), configuration.getPeriod());
                }
            }
            // putIfNotEmpty skips null or empty keywords, and likewise skips merged user data that
            // comes back empty.
            putIfNotEmpty(requestObject, RewardConstants.decode(""), GlobalInfo.getInstance().getKeywords());
            putIfNotEmpty(requestObject, RewardConstants.decode(""), mergeUserData(adSlot));
        } catch (Exception e) {
        }
        return requestObject;
    }

    /**
     * Build ad_slot JSON entry for a given AdSlot
     *
     * @param adSlot          Request ad slot
     * @param adSlotType      Type of ad slot
     * @param requestExtra    Request extra information
     */
    private JSONObject buildSlotJson(AdSlot adSlot, int adSlotType, AdRequestExtra requestExtra) {
        // Builds the single entry that buildRequestBody places in its slot array. A failure
        // partway through returns the fields written so far.
        JSONObject payload = new JSONObject();
        try {
            payload.put(RewardKeys.decode(""), adSlot.getCodeId());
            payload.put(RewardKeys.decode(""), adSlotType);
            // The group-parameter object is written only when at least one of ad id, creative id
            // or ext is non-empty.
            if (!TextUtils.isEmpty(adSlot.getAdId())
                    || !TextUtils.isEmpty(adSlot.getCreativeId())
                    || !TextUtils.isEmpty(adSlot.getExt())) {
                JSONObject groupParam = new JSONObject();
                if (!TextUtils.isEmpty(adSlot.getAdId())) {
                    groupParam.put(LoadInfo.decode(""), adSlot.getAdId());
                }
                if (!TextUtils.isEmpty(adSlot.getCreativeId())) {
                    groupParam.put(LoadInfo.decode(""), adSlot.getCreativeId());
                }
                // ext is checked against null rather than emptiness, so an empty ext is still
                // included once the block is entered because of ad id or creative id.
                if (adSlot.getExt() != null) {
                    groupParam.put(RewardKeys.decode(""), adSlot.getExt());
                }
                payload.put(RewardKeys.decode(""), groupParam);
            }
            // With requestExtra, its render type is written and decides the size field: 1 writes
            // the integer image size, 2 writes the float express-view size, and any other value
            // writes no size. Without requestExtra, render type 1 and the image size are used.
            if (requestExtra != null) {
                payload.put(RewardKeys.decode(""), requestExtra.renderType);
                if (requestExtra.renderType == 1) {
                    putIntSizes(payload, RewardKeys.decode(""), adSlot.getImgAcceptedWidth(), adSlot.getImgAcceptedHeight());
                } else if (requestExtra.renderType == 2) {
                    putFloatSizes(payload, RewardKeys.decode(""), adSlot.getExpressViewAcceptedWidth(), adSlot.getExpressViewAcceptedHeight());
                }
            } else {
                payload.put(RewardKeys.decode(""), 1);
                putIntSizes(payload, RewardKeys.decode(""), adSlot.getImgAcceptedWidth(), adSlot.getImgAcceptedHeight());
            }
            // getTemplateArray returns null when no templates are cached, and org.json's put with
            // a null value removes the key, so the field is then simply absent.
            payload.put(RewardKeys.decode(""), getTemplateArray(adSlot.getCodeId()));
            payload.put(RewardKeys.decode(""), AdSlot.getPosition(adSlotType));
            payload.put(RewardKeys.decode(""), adSlot.isSupportDeepLink());
            // This flag is set for any positive native ad type and for slot types 9 and 5; other
            // slots omit it.
            if (adSlot.getNativeAdType() > 0 || adSlotType == 9 || adSlotType == 5) {
                payload.put(RewardKeys.decode(""), true);
            }
            // Counts below 1 are raised to 1 before the per-type limits apply.
            int count = adSlot.getAdCount();
            if (count < 1) {
                count = 1;
            }
            // Slot types 7 and 8 are forced to 1; other types are capped at 3. For example, a
            // count of 5 on type 5 becomes 3, 0 becomes 1, and 2 on type 7 becomes 1.
            int normalizedCount = adSlotType == 7 || adSlotType == 8 ? 1 : count <= 3 ? count : 3;
            if (requestExtra != null && requestExtra.extraInfo != null) {
                // When requestExtra carries extraInfo, the slot's raw ad count replaces the
                // normalized one, without the lower bound of 1 or the cap of 3.
                normalizedCount = adSlot.getAdCount();
            }
            payload.put(RewardKeys.decode(""), normalizedCount);
            // Banner rotation settings are sent only for slot type 1.
            if (adSlotType == 1) {
                JSONObject bannerParam = new JSONObject();
                bannerParam.put(RewardKeys.decode(""), adSlot.getIsRotateBanner());
                bannerParam.put(RewardKeys.decode(""), adSlot.getRotateTime());
                bannerParam.put(RewardKeys.decode(""), adSlot.getRotateOrder());
                payload.put(RewardKeys.decode(""), bannerParam);
            }
        } catch (Exception e) {
        }
        return payload;
    }

    /**
     * Build request body
     */
    @JProtect
    @Keep
    private JSONObject buildRequestBody(AdSlot adSlot,
                                        AdRequestExtra requestExtra,
                                        int adSlotType) {
        // Starts as an empty object, so if anything below throws, the caller receives an empty or
        // half-filled object instead of null.
        JSONObject wrapper = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            String requestId;
            // A non-empty request id from requestExtra is reused; otherwise a new one is
            // generated. Either way the same id goes into the body and into the signature input.
            if (requestExtra != null && !TextUtils.isEmpty(requestExtra.requestId)) {
                requestId = requestExtra.requestId;
            } else {
                requestId = AdUtils.newRequestId();
            }
            // At most one type-specific parameter is added: the reward one for type 7, the
            // full-screen one for type 8, or the splash one for type 3, and only when that value
            // is positive.
            if (adSlotType == 7) {
                if (requestExtra != null && requestExtra.rewardParam > 0) {
                    body.put(ResourceInfo.xorDecode(""), requestExtra.rewardParam);
                }
            } else if (adSlotType == 8) {
                if (requestExtra != null && requestExtra.fullScreenParam > 0) {
                    body.put(ResourceInfo.xorDecode(""), requestExtra.fullScreenParam);
                }
            } else if (adSlotType == 3) {
                if (requestExtra != null && requestExtra.splashParam > 0) {
                    body.put(ResourceInfo.xorDecode(""), requestExtra.splashParam);
                }
            }
            // This block has its own try, so a settings failure here drops only the user-agent
            // object and the rest of the body is still built.
            try {
                String ua = InternalContainer.getSettings().getWebViewUa();
                String httpUa = InternalContainer.getSettings().getHttpUa();
                // Both the web view and HTTP agents must be non-null; if either is missing, the
                // whole inner object is left out.
                if (ua != null && httpUa != null) {
                    JSONObject inner = new JSONObject();
                    inner.put(RewardConstants.decode(""), ua);
                    inner.put(RewardConstants.decode(""), httpUa);
                    body.put(ResourceInfo.xorDecode(""), inner);
                }
            } catch (Throwable ignored) {
            }
            body.put(RewardConstants.decode(""), requestId);
            body.put(RewardConstants.decode(""), RewardConstants.decode(""));
            body.put(RewardConstants.decode(""), RewardConstants.decode(""));
            body.put(RewardConstants.decode(""), buildAppInfo());
            body.put(RewardConstants.decode(""), DeviceUtils.getDeviceInfo(context, true));
            body.put(RewardConstants.decode(""), buildExtraParams(adSlot));
            body.put(RewardConstants.decode(""), AdUtils.getUserAgent());
            body.put(RewardConstants.decode(""), RewardConstants.decode(""));
            // The slot array holds exactly one entry, the one built for this request's slot.
            JSONArray slotsArray = new JSONArray();
            slotsArray.put(buildSlotJson(adSlot, adSlotType, requestExtra));
            body.put(RewardConstants.decode(""), slotsArray);
            // Adds requestExtra's extraInfo to the body when it is present.
            putExtraInfo(body, requestExtra);

            // Seconds since the epoch, truncated; for example 12,345,678 ms becomes 12,345.
            long ts = System.currentTimeMillis() / 1000L;
            body.put(RewardConstants.decode(""), ts);
            String signInput = "";
            // The signature input is the timestamp, code id and request id joined with no
            // separator: ts 12345, code id "901" and request id "abc" give "12345901abc". With a
            // null code id, the empty initial input is signed.
            if (adSlot.getCodeId() != null && requestId != null) {
                signInput = String.valueOf(ts).concat(adSlot.getCodeId()).concat(requestId);
            }
            body.put(RewardConstants.decode(""), SignUtils.sign(signInput));
            // The signed body is replaced by the wrapper that EncryptUtils returns. The two fields
            // put afterwards go on that wrapper, so they stay outside the encrypted content.
            wrapper = EncryptUtils.encrypt(body);
            wrapper.put(RewardConstants.decode(""), RewardConstants.decode(""));
            wrapper.put(RewardConstants.decode(""), 1);
        } catch (Throwable ignored) {
        }
        return wrapper;
    }

    /**
     * Hook for reporting a request result; currently does nothing.
     */
    private void reportEvent(long duration, String codeId, int adType, AdResponse adResponse, int error, String detailInfo) {
    }

    /**
     * Update the stored server time and version from the event payload
     *
     * @param response Log event holder
     */
    private void applyResponseTimes(LogEvent response) {
        // A null event leaves both stored values unchanged.
        if (response == null) {
            return;
        }
        // One combined string from the event parameters feeds both parsers. A zero result keeps
        // the previous value: a stored time of 500 and a parsed time of 0 leave 500.
        String timeAndVersion = response.getParams().optString(AdUtils.decode(""), "");
        long time = MaterialMeta.parseTime(timeAndVersion);
        int version = MaterialMeta.parseVersion(timeAndVersion);
        serverTime = (time == 0L) ? serverTime : time;
        serverVersion = (version == 0) ? serverVersion : version;
    }

    /**
     * Trigger preload of ad materials
     *
     * @param adItems List of ad models
     */
    private void preloadAds(AdInfo adItems) {
        // A null or empty ad list does nothing. Inside the loop, null ads and ads that already
        // hold a loaded ad are skipped.
        List<MaterialMeta> ads = adItems.getAds();
        if (ads == null || ads.size() == 0) {
            return;
        }
        for (int i = 0; i < ads.size(); i++) {
            MaterialMeta ad = ads.get(i);
            if (ad == null || ad.getLoadedAd() != null) {
                continue;
            }
            // Passing an empty URL sends preloadMaterial down its ImageInfo branch, so the icon
            // and cover load from their structured image info.
            preloadMaterial("", ad.getIconUrl());
            preloadMaterial("", ad.getCoverUrl());
            List<ImageInfo> creatives = ad.getImageList();
            if (creatives != null && creatives.size() > 0) {
                for (int j = 0; j < creatives.size(); j++) {
                    // Each creative image goes through preloadCreative, which times the load and
                    // reports it, unlike the silent icon and cover preloads.
                    preloadCreative(ad, creatives.get(j));
                }
            }
            if (ad.getVideoInfo() != null) {
                // The video URL is passed as a string with no image info, so it takes the URL
                // branch of preloadMaterial.
                preloadMaterial(ad.getVideoInfo().getUrl(), null);
            }
        }
    }

    /**
     * Loads one creative image and logs an image event with the elapsed milliseconds and either
     * the failure code and message or the size and cache flag. A null image info is only logged.
     */
    private void preloadCreative(MaterialMeta ad, ImageInfo imageInfo) {
        Logger.info(AdConfig.xorDecode(""), AdConfig.xorDecode(""));
        if (imageInfo == null) {
            return;
        }
        // Captured before the load starts, so both callbacks measure the full time from request to
        // result.
        final long start = System.currentTimeMillis();
        ImageLoader.load(imageInfo).start(new ImageCallback() {
            @Override
            public void onFailed(int code, String msg, @Nullable Throwable t) {
                long cost = System.currentTimeMillis() - start;
                JSONObject extra = new JSONObject();
                try {
                    extra.put(RewardConstants.decode(""), code);
                    extra.put(RewardConstants.decode(""), msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.info(RewardConstants.decode(""), RewardConstants.decode(""));
                EventReporter.logImageEvent(context, ad, AdUtils.getAdTag(ad), RewardConstants.decode(""), cost, extra);
            }

            @Override
            public void onSuccess(ImageResult result) {
                long cost = System.currentTimeMillis() - start;
                JSONObject extra = new JSONObject();
                try {
                    // The result size is reported divided by 1024; when the size is an integer,
                    // 3000 becomes 2.
                    extra.put(EventReporter.decode(""), result.getSize() / 1024);
                    // Whether the image came from cache is sent as 1 or 0.
                    extra.put(EventReporter.decode(""), result.isFromCache() ? 1 : 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.info(EventReporter.decode(""), EventReporter.decode(""));
                EventReporter.logImageEvent(context, ad, AdUtils.getAdTag(ad), EventReporter.decode(""), cost, extra);
            }
        });
    }

    /**
     * Report ad load timing
     */
    private void reportStats(AdRequestExtra requestExtra,
                             TimeRecord requestTimeRecord,
                             TimeRecord responseTimeRecord,
                             int responseTime,
                             TimeRecord serverTimeRecord, MaterialMeta ad, String unit) {
        // Nothing is built or sent unless stats are enabled in settings.
        if (!InternalContainer.getSettings().isStatsEnabled()) {
            return;
        }
        JSONObject stats = new JSONObject();
        long templateDelta = 0L;
        try {
            // Figures relative to the caller's start time are added only when requestExtra has a
            // positive start timestamp; otherwise templateDelta stays 0 and is passed as 0.
            if (requestExtra != null && requestExtra.startRecord.timestamp > 0L) {
                stats.put(AdConfig.xorDecode(""),
                        requestTimeRecord.since(requestExtra.startRecord));
                templateDelta = serverTimeRecord.since(requestExtra.startRecord);
            }
            // The network leg is response time minus request time, and the leg after it is
            // server-record time minus response time. The responseTime argument is written as
            // given.
            stats.put(AdConfig.xorDecode(""), responseTimeRecord.since(requestTimeRecord));
            stats.put(AdConfig.xorDecode(""), responseTime);
            stats.put(AdConfig.xorDecode(""), serverTimeRecord.since(responseTimeRecord));
            EventReporter.logTimedEvent(context, ad, unit, AdConfig.xorDecode(""), templateDelta, stats);
        } catch (Exception ignored) {
        }
    }

    /**
     * Final failure callback
     *
     * @param callback Final failure callback
     */
    private void notifyAdFailure(NetApi.AdCallback callback, LoadInfo requestData) {
        // Reports the generic code -1 both to the callback and to the load record. The callback
        // must be non-null.
        callback.onError(-1, ErrorCode.getMessage(-1));
        requestData.setCode(-1);
        LoadInfo.report(requestData);
    }

    /**
     * Unlike the ad path, a config failure sends -1 only to the listener and records nothing.
     */
    private void notifyConfigFailure(NetApi.ConfigCallback listen) {
        listen.onError(-1, ErrorCode.getMessage(-1));
    }

    /**
     * Preload material by URL or image info
     *
     * @param url       String URL of material
     * @param imageInfo Structured image info
     */
    private void preloadMaterial(String url, ImageInfo imageInfo) {
        // A non-empty URL takes priority over image info. When the URL is empty and the info is
        // null, nothing is loaded.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.load(url).start(defaultCallback);
            return;
        }
        if (imageInfo == null) {
            return;
        }
        ImageLoader.load(imageInfo).start(defaultCallback);
    }

    /**
     * Add the request extra info to the body
     *
     * @param body              JSON body of request
     * @param requestExtra    Request extra information
     */
    private void putExtraInfo(JSONObject body, AdRequestExtra requestExtra) {
        // Only non-null extraInfo is added, and a failing put is ignored, so the body is still
        // sent without it.
        if (requestExtra != null && requestExtra.extraInfo != null) {
            try {
                body.put(Logger.decode(""), requestExtra.extraInfo);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Put float type size into request
     *
     * @param requestObject Parent JSON object
     * @param key           JSON key
     * @param width         Width value
     * @param height        Height value
     */
    private void putFloatSizes(JSONObject requestObject, String key, float width, float height) {
        // Negative sizes are rejected but zero is accepted, unlike putIntSizes. The values are
        // truncated to int, so 320.9 becomes 320.
        if (width < 0 || height < 0) {
            return;
        }
        JSONObject dimension = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            // The width and height are wrapped as a single object in a one-element array under the
            // given key.
            dimension.put(AdConfig.xorDecode(""), (int) width);
            dimension.put(AdConfig.xorDecode(""), (int) height);
            array.put(dimension);
            requestObject.put(key, array);
        } catch (Exception ignored) {
        }
    }

    /**
     * Put integer size into request
     *
     * @param requestObject Parent JSON object
     * @param key           JSON key
     * @param width         Width size
     * @param height        Height size
     */
    private void putIntSizes(JSONObject requestObject, String key, int width, int height) {
        // Both dimensions must be positive, so a slot that leaves the image size at 0 sends no
        // size field.
        if (width <= 0 || height <= 0) {
            return;
        }
        JSONObject dimension = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            dimension.put(AdConfig.xorDecode(""), width);
            dimension.put(AdConfig.xorDecode(""), height);
            array.put(dimension);
            requestObject.put(key, array);
        } catch (Exception ignored) {
        }
    }

    /**
     * Put value into JSON if string is not empty
     *
     * @param requestObject Parent JSON object
     * @param key           JSON key
     * @param val           Value to store
     */
    private static void putIfNotEmpty(JSONObject requestObject,
                                      String key,
                                      String val) throws JSONException {
        // Null and empty values are skipped. The method passes put's JSONException up to the
        // caller's catch.
        if (!TextUtils.isEmpty(val)) {
            requestObject.put(key, val);
        }
    }

    /**
     * Create build version string
     */
    @JProtect
    @Keep
    public static String getBuildVersion() {
        // Builds a ROM-specific prefix followed by the incremental build string. If a step throws,
        // the text gathered so far is returned.
        StringBuilder buffer = new StringBuilder();
        try {
            // The RomUtils checks run in order and the first match wins. In the last branch, a
            // prefix and the raw ROM name with a separator can both be added.
            if (RomUtils.isMiui()) {
                buffer.append(SettingsConstants.decode(""));
            } else if (RomUtils.isFlyme()) {
                buffer.append(SettingsConstants.decode(""));
            } else {
                String rawName = RomUtils.getRomName();
                if (RomUtils.isEmui(rawName)) {
                    buffer.append(SettingsConstants.decode(""));
                }
                if (!TextUtils.isEmpty(rawName)) {
                    buffer.append(rawName);
                    buffer.append(SettingsConstants.decode(""));
                }
            }
            // The incremental build string is appended in every case unless an earlier step threw.
            buffer.append(Build.VERSION.INCREMENTAL);
        } catch (Throwable ignored) {
        }
        return buffer.toString();
    }

    /**
     * Merge user data strings
     */
    private static String mergeUserData(AdSlot adSlot) {
        // Merges the slot's user-data JSON array with the global one; on conflicts the slot's
        // entries win.
        String grantValue = GlobalInfo.getInstance().getUserData();
        if (adSlot == null) {
            // Without a slot, the global value is returned, or an empty string when that is empty.
            return TextUtils.isEmpty(grantValue) ? "" : grantValue;
        }
        String slotData = adSlot.getUserData();
        // When either side is empty, the other is returned as it is, which may be null when only
        // the global side is set.
        if (TextUtils.isEmpty(grantValue)) {
            return slotData;
        }
        if (TextUtils.isEmpty(slotData)) {
            return grantValue;
        }
        // Collects one field's value from each slot entry. If the slot data is not a JSON array of
        // objects, parsing throws and the global data is returned instead.
        Set<String> extras = new HashSet<>();
        JSONArray slotArray;
        try {
            slotArray = new JSONArray(slotData);
            int count = slotArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = slotArray.getJSONObject(i);
                if (obj != null) {
                    // optString with a null default means entries lacking the field add null to
                    // the set.
                    extras.add(obj.optString(EventReporter.decode(""), null));
                }
            }
        } catch (Throwable ignored) {
            return grantValue;
        }
        JSONArray grantArray;
        try {
            grantArray = new JSONArray(grantValue);
            int count = grantArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = grantArray.getJSONObject(i);
                // A global entry is appended only if its field value is not already in the set.
                // Example: slot [{a}] and global [{a},{b}] give [slot {a}, global {b}]. A global
                // entry lacking the field is dropped when some slot entry also lacked it.
                if (obj != null
                        && !extras.contains(obj.optString(EventReporter.decode(""), null))) {
                    slotArray.put(obj);
                }
            }
            // The merged array is serialized only after every global entry parsed. If global
            // parsing fails partway, the original slot string is returned even though slotArray
            // was already changed.
            slotData = slotArray.toString();
        } catch (Throwable ignored) {
        }
        return slotData;
    }

    /**
     * Retrieve template array by tag
     *
     * @param templateTag Template tag
     */
    public static JSONArray getTemplateArray(String templateTag) {
        // Returns null when no ids are cached for the tag. Ids without a cached TemplateInfo are
        // skipped, so the array can be empty but non-null.
        try {
            Set<String> templates = TemplateCache.getIds(templateTag);
            if (templates == null || templates.size() == 0) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String id : templates) {
                TemplateInfo config = TemplateCache.get(id);
                if (config != null) {
                    JSONObject template = new JSONObject();
                    template.put(RewardConstants.decode(""), config.getId());
                    template.put(RewardConstants.decode(""), config.getVersion());
                    array.put(template);
                }
            }
            return array;
        } catch (Exception e) {
            // Any exception while reading the cache is logged and yields null, which
            // buildSlotJson's put turns into an absent field.
            Log.e(RewardConstants.decode(""), RewardConstants.decode(""), e);
            return null;
        }
    }

    /**
     * Returns null for a null or empty list; otherwise the ids in list order.
     */
    private JSONArray buildFilterIds(List<FilterWord> wordList) {
        if (wordList == null || wordList.isEmpty()) {
            return null;
        }
        JSONArray ids = new JSONArray();
        for (FilterWord word : wordList) {
            ids.put(word.getId());
        }
        return ids;
    }

    /**
     * Builds a one-element array holding the ad id, the current time in milliseconds and the
     * filter word ids. A null id list removes that key, and the method never returns null.
     */
    @JProtect
    @Keep
    private JSONObject buildFilterRequest(@NonNull String adId, List<FilterWord> filterWords) {
        JSONObject body = new JSONObject();
        try {
            JSONObject versionInfo = new JSONObject();
            versionInfo.put(EventReporter.decode(""), EventReporter.decode(""));
            versionInfo.put(EventReporter.decode(""), System.currentTimeMillis());
            versionInfo.put(EventReporter.decode(""), EventReporter.decode(""));
            versionInfo.put(EventReporter.decode(""), adId);
            versionInfo.put(EventReporter.decode(""), buildFilterIds(filterWords));
            JSONArray versions = new JSONArray();
            versions.put(versionInfo);
            body.put(EventReporter.decode(""), versions);
        } catch (Exception ignored) {
        }
        return body;
    }

    @JProtect
    @Keep
    private void requestAd(final AdSlot adSlot, final AdRequestExtra requestExtra, int adType, final NetApi.AdCallback callback) {
        // ThreadHelper is initialized before any check, so even rejected requests have it set up.
        ThreadHelper.init();
        final LoadInfo adRequestInfo = new LoadInfo();
        adRequestInfo.setAdSlot(adSlot);
        // The gates run in this order: the SDK switch, the ad-enabled setting, a null callback,
        // then blocking. For the first two, a null callback means nothing is reported.
        if (!SdkSwitch.isEnabled()) {
            if (callback != null) {
                callback.onError(1000, ResourceInfo.xorDecode(""));
                adRequestInfo.setCode(1000);
                LoadInfo.report(adRequestInfo);
            }
            return;
        }
        if (!InternalContainer.getSettings().isAdEnabled()) {
            if (callback != null) {
                callback.onError(-16, ErrorCode.getMessage(-16));
                // The callback sees -16 while the load record stores 1001, so the two reported
                // codes differ for this case.
                adRequestInfo.setCode(1001);
                LoadInfo.report(adRequestInfo);
            }
            return;
        }
        // From here on the callback is known to be non-null, which notifyAdFailure and the later
        // callbacks rely on.
        if (callback == null) {
            return;
        }
        // isBlocked covers both a global block and a block on this code id; both end with -8.
        if (this.isBlocked(adSlot.getCodeId())) {
            callback.onError(-8, ErrorCode.getMessage(-8));
            adRequestInfo.setCode(-8);
            LoadInfo.report(adRequestInfo);
            return;
        }
        // When the slot carries bid markup, no network request is made. The markup is parsed,
        // decrypted and handled like a server reply, and the load record is marked as type 2 with
        // the markup as its content.
        if (!TextUtils.isEmpty(adSlot.getBidAdm())) {
            adRequestInfo.setType(2);
            adRequestInfo.setContent(adSlot.getBidAdm());
            // The regular log gets only a digest of the markup; the raw markup is logged only when
            // debug is enabled and the debug log level is 1.
            Logger.debug(ResourceInfo.xorDecode(""), ResourceInfo.xorDecode("") + DigestUtil.digest(adSlot.getBidAdm()));
            if (InternalContainer.getSettings().isDebugEnabled()) {
                if (TTAdSdk.getAdManager().getDebugLog() == 1) {
                    AdUtils.debugLog(ResourceInfo.xorDecode(""), adSlot.getBidAdm(), this.context);
                }
            }
            // A failure in or after the success callback is not reported as a second answer.
            boolean delivered = false;
            try {
                JSONObject content = new JSONObject(adSlot.getBidAdm());
                content = this.decryptResponse(content);
                if (content == null) {
                    notifyAdFailure(callback, adRequestInfo);
                    return;
                }
                // The ids are recorded and the request id is saved before the error code is
                // checked, so failed replies still update both.
                final AdResponse adResponse = AdResponse.fromJson(content, adSlot, requestExtra);
                adRequestInfo.setIds(adResponse.idList);
                DeviceIdStore.save(this.context, adResponse.requestId);
                // 20000 is the only accepted code; any other code goes to the callback with the
                // server's message.
                if (adResponse.errorCode != 20000) {
                    callback.onError(adResponse.errorCode, adResponse.message);
                    adRequestInfo.setCode(adResponse.errorCode);
                    LoadInfo.report(adRequestInfo);
                    return;
                }
                AdInfo adList = adResponse.adList;
                if (adList == null) {
                    this.notifyAdFailure(callback, adRequestInfo);
                    return;
                }
                // The load event uses the first ad and is skipped when the ad list is empty.
                if (adList.getAds() != null && adResponse.adList.getAds().size() > 0) {
                    EventReporter.logAdLoaded(adResponse.adList.getAds().get(0), AdUtils.getTypeTag(adType));
                }
                adResponse.adList.setRawJson(content.toString());
                // Set immediately before onSuccess, so an exception thrown there or by preloadAds
                // reaches the catch without producing a second, failing answer.
                delivered = true;
                callback.onSuccess(adResponse.adList, adRequestInfo);
                preloadAds(adResponse.adList);
            } catch (Throwable e) {
                Logger.info(ResourceInfo.xorDecode(""), ResourceInfo.xorDecode(""), e);
                if (!delivered) {
                    this.notifyAdFailure(callback, adRequestInfo);
                }
            }
            return;
        }
        // The network path starts here. The body is built synchronously on the current thread,
        // which loadAd keeps off the main looper.
        JSONObject request = this.buildRequestBody(adSlot, requestExtra, adType);
        if (request == null) {
            callback.onError(-9, ErrorCode.getMessage(-9));
            adRequestInfo.setCode(-9);
            LoadInfo.report(adRequestInfo);
            return;
        }
        if (InternalContainer.getSettings().isDebugEnabled()) {
            if (TTAdSdk.getAdManager().getDebugLog() == 1) {
                AdUtils.debugLog(ResourceInfo.xorDecode(""), request.toString(), this.context);
            }
        }
        // The URL is resolved through DomainHelper against this loader; if resolution throws, the
        // exception is ignored and the request still proceeds.
        String adUrl = AdUtils.buildUrl(ResourceInfo.xorDecode(""), true);
        final PostRequest loader = NetClient.getInstance().getNet().post();
        try {
            loader.setUrl(DomainHelper.resolveUrl(loader, adUrl));
        } catch (Exception ignored) {
        }
        loader.setJson(request);
        // Signature headers are computed from the URL and the serialized body, and each one is
        // added on its own, so one failing header does not stop the rest.
        Map<String, String> normalHeader = HeaderSigner.sign(adUrl, request.toString());
        if (normalHeader != null && normalHeader.size() > 0) {
            Logger.info(ResourceInfo.xorDecode(""), normalHeader.toString());
            for (String headerKey : normalHeader.keySet()) {
                try {
                    loader.addHeader(headerKey, normalHeader.get(headerKey));
                } catch (Exception ignored) {
                }
            }
        }
        try {
            loader.addHeader(ResourceInfo.xorDecode(""), AdUtils.getUserAgent());
        } catch (Exception ignored) {
        }
        // Captured before enqueue; every later duration for this request is measured from it.
        final TimeRecord requestTimeRecord = TimeRecord.now();
        final Map<String, Object> requestExtraMap = adSlot.getRequestExtraMap();
        // Timestamps are written into the slot's extra map only in debug mode and when that map
        // exists.
        final boolean isRecord = GlobalInfo.getInstance().isDebugMode() && requestExtraMap != null;
        if (isRecord) {
            requestExtraMap.put(ResourceInfo.xorDecode(""), requestTimeRecord);
        }
        loader.enqueue(new NetCallback() {
            @Override
            public void onResponse(BaseRequest request, NetResponse response) {
                // The arrival time in milliseconds, recorded in the extra map when recording is
                // on.
                final long responseTime = System.currentTimeMillis();
                if (isRecord) {
                    requestExtraMap.put(LoadInfo.decode(""), responseTime);
                }
                if (response != null) {
                    if (response.isSuccess()) {
                        // Counted as soon as the HTTP status is successful, before the body is
                        // parsed, so a later parse or server error also bumps an error counter.
                        RequestStats.successCount.incrementAndGet();
                        // A failure in or after the success callback is not reported as a second answer.
                        boolean delivered = false;
                        try {
                            TimeRecord responseTimeRecord = TimeRecord.now();
                            String responseBody = response.getBody();
                            // A body that is not JSON throws here, and the catch answers with the
                            // generic failure.
                            JSONObject content = new JSONObject(responseBody);
                            if (InternalContainer.getSettings().isDebugEnabled()) {
                                if (TTAdSdk.getAdManager().getDebugLog() == 1) {
                                    AdUtils.debugLog(LoadInfo.decode(""), content.toString(), AdRequestManager.this.context);
                                }
                            }
                            // The load record keeps the raw, still-encrypted body.
                            adRequestInfo.setContent(responseBody);
                            content = AdRequestManager.this.decryptResponse(content);
                            if (content == null) {
                                AdRequestManager.this.notifyAdFailure(callback, adRequestInfo);
                                AdRequestManager.this.reportEvent(response.getDuration(), adSlot.getCodeId(), adType, null, -1, LoadInfo.decode(""));
                                RequestStats.errorCount.incrementAndGet();
                                return;
                            }
                            final AdResponse adResponse = AdResponse.fromJson(content, adSlot, requestExtra);
                            adRequestInfo.setIds(adResponse.idList);
                            DeviceIdStore.save(AdRequestManager.this.context, adResponse.requestId);
                            if (adResponse.errorCode != 20000) {
                                adRequestInfo.setCode(adResponse.errorCode);
                                // Server code 40029 is shown to the callback as -100 unless
                                // detailed errors are enabled; the load record still stores the
                                // real code.
                                if (!InternalContainer.getSettings().isDetailedErrorEnabled() && adResponse.errorCode == 40029) {
                                    callback.onError(-100, ErrorCode.getMessage(-100));
                                } else {
                                    callback.onError(adResponse.errorCode, adResponse.message);
                                }
                                LoadInfo.report(adRequestInfo);
                                AdRequestManager.this.reportEvent(response.getDuration(), adSlot.getCodeId(), adType, adResponse, adResponse.errorCode, String.valueOf(adResponse.responseType));
                                RequestStats.errorCount.incrementAndGet();
                                return;
                            }
                            AdInfo adList = adResponse.adList;
                            // A successful code with no parsed ad list counts as an empty reply
                            // and is answered with the generic failure.
                            if (adList == null) {
                                AdRequestManager.this.notifyAdFailure(callback, adRequestInfo);
                                AdRequestManager.this.reportEvent(response.getDuration(), adSlot.getCodeId(), adType, adResponse, -1, SettingsConstants.decode(""));
                                RequestStats.emptyCount.incrementAndGet();
                                return;
                            }
                            adList.setRawJson(content.toString());
                            // This local TimeRecord shadows the serverTime field and marks the
                            // moment parsing finished.
                            TimeRecord serverTime = TimeRecord.now();
                            if (requestExtra != null) {
                                StatsListener feedStatsSender = requestExtra.statsListener;
                                if (feedStatsSender != null) {
                                    // The stats listener receives the request and response
                                    // records, the server's code and the parse-finish record.
                                    feedStatsSender.onLoaded(requestTimeRecord, responseTimeRecord, adResponse.code, serverTime);
                                }
                            }
                            delivered = true;
                            callback.onSuccess(adResponse.adList, adRequestInfo);
                            AdRequestManager.this.preloadAds(adResponse.adList);
                            // AdInfo.save runs after the callback and preloading, so a throw in
                            // either skips it.
                            AdInfo.save(adResponse.adList);
                            List<MaterialMeta> loadedAds = adResponse.adList.getAds();
                            if (loadedAds != null && !loadedAds.isEmpty()) {
                                MaterialMeta ad = adResponse.adList.getAds().get(0);
                                String unit = AdUtils.getTypeTag(adType);
                                Map<String, Object> map = new HashMap<>();
                                if (requestExtra != null && requestExtra.startRecord.isValid()) {
                                    map.put(SettingsConstants.decode(""), requestTimeRecord.since(requestExtra.startRecord));
                                    map.put(SettingsConstants.decode(""), requestExtra.startRecord.timestamp);
                                    map.put(SettingsConstants.decode(""), serverTime.since(requestExtra.startRecord));
                                }
                                map.put(SettingsConstants.decode(""), requestTimeRecord.timestamp);
                                map.put(SettingsConstants.decode(""), adResponse.startTime);
                                map.put(SettingsConstants.decode(""), adResponse.endTime);
                                map.put(SettingsConstants.decode(""), responseTimeRecord.timestamp);
                                map.put(SettingsConstants.decode(""), serverTime.timestamp);
                                map.put(SettingsConstants.decode(""), response.getDuration());
                                map.put(SettingsConstants.decode(""), adResponse.startTime - requestTimeRecord.timestamp);
                                map.put(SettingsConstants.decode(""), adResponse.code);
                                map.put(SettingsConstants.decode(""), responseTimeRecord.timestamp - adResponse.endTime);
                                map.put(SettingsConstants.decode(""), serverTime.since(responseTimeRecord));
                                // The server's code field is passed as the responseTime argument
                                // of reportStats.
                                AdRequestManager.this.reportStats(requestExtra, requestTimeRecord, responseTimeRecord, adResponse.code, serverTime, ad, unit);
                                // Counted only when the list actually holds ads.
                                RequestStats.adCount.incrementAndGet();
                            }
                        } catch (Throwable th) {
                            Logger.info(LoadInfo.decode(""), LoadInfo.decode(""), th);
                            if (!delivered) {
                                AdRequestManager.this.notifyAdFailure(callback, adRequestInfo);
                            }
                            AdRequestManager.this.reportEvent(response.getDuration(), adSlot.getCodeId(), adType, null, -1, LoadInfo.decode(""));
                        }
                    } else {
                        // A non-successful HTTP status goes straight to the callback with the HTTP
                        // code and message and is counted as both an HTTP error and a failure.
                        final int code = response.getCode();
                        final String message = response.getMessage();
                        callback.onError(code, message);
                        adRequestInfo.setCode(code);
                        LoadInfo.report(adRequestInfo);
                        AdRequestManager.this.reportEvent(response.getDuration(), adSlot.getCodeId(), adType, null, code, message);
                        RequestStats.httpErrorCount.incrementAndGet();
                        RequestStats.failCount.incrementAndGet();
                        RequestStats.recordError(code, message);
                    }
                }
            }

            @Override
            public void onFailure(BaseRequest request, IOException e) {
                // Transport failures never produce a body; the failure time is measured right away
                // for the duration report.
                final TimeRecord responseTimeRecord = TimeRecord.now();
                if (isRecord) {
                    requestExtraMap.put(AdConfig.xorDecode(""), responseTimeRecord.timestamp);
                }
                if (InternalContainer.getSettings().isDebugEnabled()) {
                    if (TTAdSdk.getAdManager().getDebugLog() == 1) {
                        String message = null;
                        if (e != null) {
                            message = e.getMessage();
                        }
                        AdUtils.debugLog(AdConfig.xorDecode(""), message, AdRequestManager.this.context);
                    }
                }
                String err = "";
                if (e != null) {
                    err = e.getMessage();
                }
                // A socket timeout is reported as 602; any other IOException, or a null one, is
                // reported as 601.
                int code = 601;
                if (e != null && (e instanceof SocketTimeoutException)) {
                    code = 602;
                }
                if (callback != null) {
                    callback.onError(code, err);
                }
                Logger.debug(AdConfig.xorDecode(""), AdConfig.xorDecode(""), code);
                adRequestInfo.setCode(code);
                LoadInfo.report(adRequestInfo);
                AdRequestManager.this.reportEvent(responseTimeRecord.since(requestTimeRecord), adSlot.getCodeId(), adType, null, code, err);
                RequestStats.failCount.incrementAndGet();
                RequestStats.networkErrorCount.incrementAndGet();
                RequestStats.recordError(code, err);
            }
        });
        // These run right after enqueue and do not wait for the reply, so every dispatched request
        // is counted once whatever its outcome.
        RequestStats.requestCount.incrementAndGet();
        RequestStats.flush();
        LoadMonitor.getInstance().check();
    }

    /**
     * AppInfo JSON builder
     *
     */
    @JProtect
    @Keep
    private JSONObject buildAppInfo() {
        // Builds the app section of the ad request. A JSONException stops filling, and the fields
        // written so far are returned.
        JSONObject info = new JSONObject();
        try {
            info.put(Logger.decode(""), GlobalInfo.getInstance().getAppId());
            info.put(Logger.decode(""), GlobalInfo.getInstance().getAppName());
            putDeviceExtra(info);
            String sourceDir = "";
            // Reads from InternalContainer's context, not the instance field. If that context is
            // null or the lookup throws, an empty path is sent.
            Context ctx = InternalContainer.getContext();
            if (ctx != null) {
                try {
                    sourceDir = ctx.getPackageResourcePath();
                } catch (Throwable t) {
                    Logger.error(Logger.decode(""), Logger.decode("") + t.getMessage());
                }
            }
            info.put(Logger.decode(""), sourceDir);
            info.put(Logger.decode(""), GlobalInfo.getInstance().getAppExtra());
            // The token field is added only when HeaderSigner has one.
            if (HeaderSigner.getToken() != null) {
                info.put(Logger.decode(""), HeaderSigner.getToken());
            }
            // Whole seconds since PAGSdk.INIT_TIME; 90,500 ms gives 90.
            info.put(Logger.decode(""),
                    (System.currentTimeMillis() - PAGSdk.INIT_TIME) / 1000L);
            info.put(Logger.decode(""), DeviceUtils.getStorageState(context));
            info.put(Logger.decode(""),
                    TTAdSdk.isInitSuccess() ? 1 : 0);
        } catch (JSONException ignored) {
        }
        return info;
    }

    private boolean isBlocked(String codeId) {
        // A global block returns true at once without logging; a per-code block logs its message
        // only when the message is non-empty.
        if (BlockManager.isAllBlocked()) {
            return true;
        }
        if (BlockManager.isBlocked(codeId)) {
            String errMsg = BlockManager.getBlockMessage();
            if (!TextUtils.isEmpty(errMsg)) {
                EventReporter.logBlocked(this.context, errMsg, System.currentTimeMillis());
            }
            return true;
        }
        return false;
    }

    /**
     * A non-null object with at least one key; callers use it to decide whether the encrypted
     * object replaces the plain one.
     */
    private boolean hasContent(JSONObject obj) {
        return obj != null && obj.length() > 0;
    }

    /**
     * Build device info JSON
     */
    @SuppressLint("HardwareIds")
    @JProtect
    @Keep
    private JSONObject buildDeviceInfo() {
        // Builds the device section for event uploads. An exception stops filling, and the fields
        // gathered so far are returned.
        JSONObject info = new JSONObject();
        try {
            info.put(AdUtils.decode(""), AdUtils.getUserAgent());
            info.put(AdUtils.decode(""), AdUtils.decode(""));
            info.put(AdUtils.decode(""), getSimOperator(context));
            info.put(AdUtils.decode(""), isTestDevice ? 1 : 0);
            info.put(AdUtils.decode(""), getTimeZoneOffset());
            info.put(AdUtils.decode(""),
                    ConnectionUtils.getType(context));
            info.put(AdUtils.decode(""), AdUtils.decode(""));
            info.put(AdUtils.decode(""), Build.VERSION.RELEASE);
            info.put(AdUtils.decode(""), Build.VERSION.SDK_INT);
            info.put(AdUtils.decode(""), networkType);
            info.put(AdUtils.decode(""), Build.MODEL);
            info.put(AdUtils.decode(""), Build.BRAND);
            info.put(AdUtils.decode(""), Build.MANUFACTURER);
            info.put(AdUtils.decode(""), Locale.getDefault().getLanguage());
            // Width and height are joined into one string with a decoded separator.
            info.put(AdUtils.decode(""),
                    UiUtils.getScreenWidth(context) + AdUtils.decode("") + UiUtils.getScreenHeight(context));
            // Both the bucket label and the raw dpi are sent, so an unmatched dpi still reaches
            // the server exactly.
            info.put(AdUtils.decode(""), getDensityBucket(UiUtils.getDensityDpi(context)));
            info.put(AdUtils.decode(""), UiUtils.getDensityDpi(context));
            info.put(AdUtils.decode(""), DeviceIdStore.get(context));
            info.put(AdUtils.decode(""), AdUtils.decode(""));
            info.put(AdUtils.decode(""), getBuildVersion());
            info.put(AdUtils.decode(""), Build.CPU_ABI);
            // These carry the values applyResponseTimes set just before, or zero if no event has
            // supplied them yet.
            info.put(AdUtils.decode(""), serverVersion);
            info.put(AdUtils.decode(""), serverTime);
            info.put(AdUtils.decode(""),
                    AdIdProvider.getInstance().getId());
            info.put(AdUtils.decode(""), DeviceUtils.getGpuInfo());
            float density = DeviceUtils.getDensity();
            // Density is rounded up to one decimal: 2.625 becomes ceil(26.25) / 10 = 2.7, and 3.0
            // stays 3.0.
            info.put(AdUtils.decode(""),
                Math.ceil(density * 10.0F) / 10.0);
            // The flag is inverted: default mode is sent as 0 and anything else as 1.
            info.put(ResourceInfo.xorDecode(""), DeviceUtils.isDefaultMode() ? 0 : 1);
            SdkSettings settings = InternalContainer.getSettings();
            info.put(ResourceInfo.xorDecode(""),
                    PropertyUtils.get(context, ResourceInfo.xorDecode("")));
            // Uptime and realtime are each sent only when settings allow their own key.
            if (settings.isAllowed(ResourceInfo.xorDecode(""))) {
                info.put(ResourceInfo.xorDecode(""),
                        SystemInfo.getUptime());
            }
            if (settings.isAllowed(ResourceInfo.xorDecode(""))) {
                info.put(ResourceInfo.xorDecode(""),
                        SystemInfo.getRealtime());
            }
        } catch (Exception ignored) {
        }
        return info;
    }


    // Uploads a copy of the event body when debug mode is on
    @JProtect
    @Keep
    private void sendLog(JSONObject response) {
        // Outside debug mode nothing is sent.
        if (!GlobalInfo.getInstance().isDebugMode()) {
            return;
        }
        try {
            // Marks the object in place; uploadEvents calls this only after its own request
            // finished, so the event upload itself is not affected.
            response.getJSONObject(LoadInfo.decode("")).put(LoadInfo.decode(""), LoadInfo.decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The encrypted form is used only when it has content; otherwise the plain object is sent.
        JSONObject compressed = EncryptUtils.encrypt(response);
        response = hasContent(compressed) ? compressed : response;
        Map<String, String> headerMap = buildReportParams(response);

        PostRequest loader = NetClient.getInstance().getNet().post();
        // The copy goes to the stats URL and is fire-and-forget; the callbacks only log.
        loader.setUrl(AdUtils.getStatsUrl());
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                try {
                    loader.addHeader(entry.getKey(), entry.getValue());
                } catch (Exception ignored) {
                }
            }
        }

        loader.setBody(response.toString());
        try {
            loader.addHeader(LoadInfo.decode(""), AdUtils.getUserAgent());
        } catch (Exception ignored) {
        }
        loader.enqueue(new NetCallback() {
            @Override
            public void onResponse(BaseRequest request, NetResponse response) {
                if (response != null && response.isSuccess()) {
                    Logger.debug(EventReporter.decode(""), EventReporter.decode(""), response.getBody());
                } else {
                    Logger.info(EventReporter.decode(""), EventReporter.decode(""));
                }
            }

            @Override
            public void onFailure(BaseRequest request, IOException e) {
                Logger.debug(EventReporter.decode(""), EventReporter.decode(""), e.getMessage());
            }
        });
    }

    @NonNull
    private Map<String, String> buildReportParams(JSONObject response) {
        // Returns a map with one header, plus a second one when the body has content; it never
        // returns null.
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put(RewardConstants.StringDecoder.decode(""), RewardConstants.StringDecoder.decode(""));
        if (hasContent(response)) {
            headerMap.put(RewardConstants.StringDecoder.decode(""), RewardConstants.StringDecoder.decode(""));
        }
        return headerMap;
    }

    //Check test files
    private static boolean hasTestFiles() {
        // True when either of two fixed paths exists; any exception counts as false.
        boolean flag = false;
        try {
            if (new File(SettingsConstants.decode("")).exists() || new File(SettingsConstants.decode("")).exists()) {
                flag = true;
            }
        } catch (Exception ignored) {
        }
        return flag;
    }

    //Calculate time zone offset
    private static int getTimeZoneOffset() {
        // The raw offset ignores daylight saving, and integer division truncates toward zero:
        // +5:30 (19,800,000 ms) gives 5 and -3:30 gives -3.
        int offset = TimeZone.getDefault().getRawOffset() / 3600000;
        // Clamped to the range -12 to 12, so zones at +13 or +14 are reported as 12.
        if (offset < -12) {
            offset = -12;
        }
        if (offset > 12) {
            offset = 12;
        }
        return offset;
    }

    private boolean isOkResponse(JSONObject json) {
        boolean ret = false;
        try {
            if (json != null) {
                // A case-insensitive match of one field against an expected value. A null object
                // or any exception gives false.
                ret = json.optString(RewardConstants.StringDecoder.decode("")).equalsIgnoreCase(RewardConstants.StringDecoder.decode(""));
            }
        } catch (Throwable ignored) {
        }
        return ret;
    }

    //Get network connection type
    private String getConnectionType() {
        // Wi-Fi is checked before mobile; a device with neither gets the third label.
        if (DeviceUtils.isWifiConnected(context)) {
            return Logger.decode("");
        } else if (DeviceUtils.isMobileConnected(context)) {
            return Logger.decode("");
        }
        return Logger.decode("");
    }

    //JSON device expansion function
    @JProtect
    @Keep
    private void putDeviceExtra(JSONObject info) {
        // Adds CPU count, total memory and total storage in that order; an exception skips the
        // remaining fields.
        try {
            info.put(RewardKeys.decode(""), AdUtils.getCpuCount());
            info.put(RewardKeys.decode(""), AdUtils.getTotalMemory());
            info.put(RewardKeys.decode(""), AdUtils.getTotalStorage());
        } catch (Exception ignored) {
        }
    }

    /**
     * Performs a blocking GET for the template model. It returns null when the SDK switch is off,
     * the response is missing or unsuccessful, or parsing throws.
     */
    @Override
    public TemplateModel fetchTemplateModel() {
        if (!SdkSwitch.isEnabled()) {
            return null;
        }
        GetRequest requestBuilder = NetClient.getInstance().getNet().get();
        try {
            // If URL resolution throws, the error is only printed and execute still runs.
            requestBuilder.setUrl(
                    DomainHelper.resolveUrl(requestBuilder, InternalContainer.getSettings().getTemplateUrl()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetResponse response = requestBuilder.execute();
        if (response != null && response.isSuccess()) {
            try {
                return TemplateModel.parse(response.getBody());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Upload a batch of log events synchronously
     */
    @JProtect
    @Keep
    @WorkerThread
    @Override
    public UploadResult uploadEvents(List<LogEvent> requests) {
        // Sends the whole batch as one blocking POST and converts the reply into an UploadResult;
        // any unexpected Throwable becomes a non-retry failure with code 509.
        try {
            final long startTime = System.currentTimeMillis();
            // When the switch is off, the result is null rather than an UploadResult, so callers
            // must expect null.
            if (!SdkSwitch.isEnabled()) {
                return null;
            }

            String unit = "";
            // The log unit comes from the first event. An empty list makes get(0) below throw,
            // which ends in the outer catch with code 509.
            if (requests.size() > 0 && requests.get(0) != null && requests.get(0).getParams() != null) {
                unit = requests.get(0).getParams().optString(Logger.decode(""));
            }
            JSONObject response = new JSONObject();
            try {
                // Runs before buildDeviceInfo so this batch's device section already carries the
                // first event's time and version.
                applyResponseTimes(requests.get(0));

                response.put(SettingsConstants.decode(""), buildDeviceInfo());
                JSONArray eventArray = new JSONArray();
                for (LogEvent request : requests) {
                    eventArray.put(request.toJson());
                }
                response.put(SettingsConstants.decode(""), eventArray);
                // The same moment is sent twice, in milliseconds and in seconds.
                final long ts = System.currentTimeMillis();
                response.put(SettingsConstants.decode(""), ts);
                response.put(Logger.decode(""), ts / 1000L);
            } catch (JSONException ignored) {
            }

            // The encrypted object replaces the plain one only when it has content.
            JSONObject zipJson = EncryptUtils.encrypt(response);
            JSONObject body = hasContent(zipJson) ? zipJson : response;

            Map<String, String> headerMap = buildReportParams(body);

            PostRequest loader = NetClient.getInstance().getNet().post();
            loader.setUrl(AdUtils.getLogUrl(unit));
            if (headerMap != null) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    try {
                        loader.addHeader(entry.getKey(), entry.getValue());
                    } catch (Exception ignored) {
                    }
                }
            }

            loader.setBody(body.toString());
            try {
                loader.addHeader(Logger.decode(""), AdUtils.getUserAgent());
            } catch (Exception ignored) {
            }

            // Blocks until the server answers.
            NetResponse resp = loader.execute();
            boolean isSuccess = false;
            // Success needs a successful HTTP status, a non-empty body and isOkResponse accepting
            // that body.
            if (resp != null && resp.isSuccess() && !TextUtils.isEmpty(resp.getBody())) {
                // A body that is not JSON throws here and ends in the outer catch with code 509.
                JSONObject jsonObject = new JSONObject(resp.getBody());
                isSuccess = isOkResponse(jsonObject);
            }
            String errorMessage = Logger.decode("");
            int errCode = 0;
            if (resp != null) {
                errCode = resp.getCode();
            }
            // Retry is requested only when HTTP returned 200 but the body was not accepted. For
            // example, a 200 with a rejected body gives retry true, while a 500 gives retry false
            // and the response's own message.
            boolean shouldRetry = false;
            if (!isSuccess && errCode == 200) {
                errorMessage = Logger.decode("");
                shouldRetry = true;
            } else if (resp != null && resp.getMessage() != null) {
                errorMessage = resp.getMessage();
            }
            // Receives the plain object, not the encrypted one, and does nothing outside debug
            // mode.
            sendLog(response);

            // Every normal return is recorded with its success flag, HTTP code and elapsed
            // milliseconds.
            UploadStats.record(UploadStats.TYPE_EVENTS, isSuccess, errCode, System.currentTimeMillis() - startTime);

            return new UploadResult(isSuccess, errCode, errorMessage, shouldRetry);

        } catch (Throwable t) {
            Logger.info(Logger.decode(""), Logger.decode(""), t);
            return new UploadResult(false, 509, Logger.decode(""), false);
        }
    }

    @Override
    public JSONObject decryptResponse(JSONObject response) {
        // A null input is returned as it is.
        if (response == null) {
            return response;
        }
        JSONObject ret = response;
        if (enabled) {
            try {
                // Encryption type 3 means the data field is decrypted first; any other type uses
                // the data string as it is.
                int encryption = response.optInt(ResourceInfo.xorDecode(""), -1);
                String data = response.optString(ResourceInfo.xorDecode(""));
                String ts = response.optString(ResourceInfo.xorDecode(""), "");

                if (encryption == 3) {
                    data = EncryptUtils.decrypt(data);
                }
                // Empty data returns the outer object unchanged.
                if (TextUtils.isEmpty(data)) {
                    return ret;
                }
                try {
                    // If the data does not parse as JSON, ret stays the outer object. The
                    // timestamp is copied only into a successfully parsed inner object.
                    ret = new JSONObject(data);
                    ret.put(ResourceInfo.xorDecode(""), ts);
                } catch (Throwable ignored) {
                }
            } catch (Exception ignored) {
            }
        }
        // With enabled false the input is returned untouched.
        return enabled ? ret : response;
    }

    /**
     * Request advertising
     *
     * @param adSlot    AdSlot contains your ad codeId and parameters with advertising control.
     * @param listener  The callback of the status of the advertisement.
     * @param adType    Ad type
     * @param requestExtra    Request extra information
     */
    @Override
    public void loadAd(final AdSlot adSlot,
                       final AdRequestExtra requestExtra,
                       final int adType,
                       final NetApi.AdCallback listener) {
        // The wrapper is created before the thread check, so requestAd always receives an
        // AdCallbackWrapper. A call on the main looper is posted to ThreadHelper's handler; a call
        // on any other thread runs inline.
        final NetApi.AdCallback wrapped = new AdCallbackWrapper(listener);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadHelper.getHandler().post(new NamedRunnable(Logger.decode("")) {
                @Override
                public void run() {
                    requestAd(adSlot, requestExtra, adType, wrapped);
                }
            });
        } else {
            requestAd(adSlot, requestExtra, adType, wrapped);
        }
    }

    @Override
    public void reportUrl(String url) {
        // A fire-and-forget GET whose reply body or error text is only logged.
        GetRequest requestBuilder = NetClient.getInstance().getNet().get();
        requestBuilder.setUrl(url);
        requestBuilder.enqueue(new NetCallback() {
            @Override
            public void onResponse(BaseRequest request, NetResponse response) {
                Logger.debug(LoadInfo.decode(""), response.getBody());
            }

            @Override
            public void onFailure(BaseRequest request, IOException e) {
                Logger.debug(LoadInfo.decode(""), e.toString());
            }
        });
    }

    @Override
    public void sendFilterWords(@NonNull String adId, List<FilterWord> filterWords) {
        // Nothing is sent while the SDK switch is off.
        if (!SdkSwitch.isEnabled()) {
            return;
        }
        JSONObject body = buildFilterRequest(adId, filterWords);
        if (body == null) {
            return;
        }
        PostRequest loader = NetClient.getInstance().getNet().post();
        loader.setUrl(AdUtils.getApiUrl(EventReporter.decode("")));
        // The body is sent encrypted, and both callbacks ignore the outcome.
        loader.setBody(EncryptUtils.encrypt(body).toString());
        loader.enqueue(new NetCallback() {
            @Override
            public void onResponse(BaseRequest request, NetResponse response) {

            }

            @Override
            public void onFailure(BaseRequest request, IOException e) {

            }
        });
    }

    /*
     * Send configuration information and send the request to the server
     */
    @Override
    public void fetchConfig(JSONObject request,
                             final NetApi.ConfigCallback listener) {
        // With the switch off, the listener gets 1000 if it exists; a null request or listener
        // then returns silently without sending.
        if (!SdkSwitch.isEnabled()) {
            if (listener != null) {
                listener.onError(1000, ResourceInfo.xorDecode(""));
            }
            return;
        }
        if (request == null || listener == null) {
            return;
        }
        // The request is encrypted before sending, like the other API posts.
        JSONObject dataInfo = EncryptUtils.encrypt(request);
        PostRequest loader = NetClient.getInstance().getNet().post();
        try {
            loader.setUrl(DomainHelper.resolveUrl(loader, AdUtils.getApiUrl(ResourceInfo.xorDecode(""))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loader.setBody(dataInfo.toString());
        loader.enqueue(new NetCallback() {
            @Override
            public void onResponse(BaseRequest request, NetResponse response) {
                if (response != null) {
                    // A failed status or an empty body is passed on with the HTTP code. The
                    // message is the -2 default unless the status failed and carried its own
                    // message, so a 200 with an empty body gives code 200 and the default message.
                    if (!response.isSuccess() || TextUtils.isEmpty(response.getBody())) {
                        String message = ErrorCode.getMessage(-2);
                        int code = response.getCode();
                        if (!response.isSuccess() && !TextUtils.isEmpty(response.getMessage())) {
                            message = response.getMessage();
                        }
                        listener.onError(code, message);
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        // Uses the same type-3 scheme as decryptResponse. If decryption yields
                        // nothing or does not parse, the outer object is used instead.
                        int encryption = jsonObject.optInt(LoadInfo.decode(""), -1);
                        String data = jsonObject.optString(LoadInfo.decode(""));
                        String decrypted = null;
                        if (encryption == 3) {
                            decrypted = EncryptUtils.decrypt(data);
                        }
                        if (!TextUtils.isEmpty(decrypted)) {
                            try {
                                jsonObject = new JSONObject(decrypted);
                            } catch (Throwable t) {
                            }
                        }
                        ConfigResponse configResponse = ConfigResponse.fromJson(jsonObject);
                        // Any code other than 20000 goes to the listener with ErrorCode's message
                        // for that code, not the server's.
                        if (configResponse.code != 20000) {
                            listener.onError(configResponse.code, ErrorCode.getMessage(configResponse.code));
                            return;
                        }
                        if (configResponse.config == null) {
                            notifyConfigFailure(listener);
                            return;
                        }
                        listener.onSuccess(configResponse);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifyConfigFailure(listener);
            }
            @Override
            public void onFailure(BaseRequest request, IOException e) {
                // Transport failures are always reported as -2 with the exception's message.
                listener.onError(-2, e.getMessage());
            }
        });
    }

    /**
     * Send log event
     *
     * @param events    Log events
     * @param tag       The tag of log
     */
    @Override
    public void sendEvent(JSONObject events, String tag) {
        // The tag is used directly as the target URL; the events are posted as JSON and the reply
        // is only logged.
        PostRequest loader = NetClient.getInstance().getNet().post();
        loader.setUrl(tag);
        loader.setJson(events);
        loader.enqueue(new NetCallback() {
            @Override
            public void onResponse(BaseRequest request, NetResponse response) {
                Logger.debug(SettingsConstants.decode(""), response.getBody());
            }

            @Override
            public void onFailure(BaseRequest request, IOException e) {
                Logger.debug(RewardConstants.decode(""), e.toString());
            }
        });
    }

    @Override
    public UploadResult uploadStats(JSONObject eventsRequest) {
        // Sends one stats object as a blocking encrypted POST and maps the reply into an
        // UploadResult.
        final long startTime = System.currentTimeMillis();
        if (!SdkSwitch.isEnabled()) {
            return null;
        }

        // A null or empty object returns null without sending.
        if (eventsRequest == null || eventsRequest.length() <= 0) {
            return null;
        }
        JSONObject dataInfo = EncryptUtils.encrypt(eventsRequest);
        PostRequest loader = NetClient.getInstance().getNet().post();
        try {
            loader.setUrl(AdUtils.getApiUrl(RewardConstants.decode("")));
            loader.setBody(dataInfo.toString());
            loader.addHeader(RewardConstants.decode(""), AdUtils.getUserAgent());
        } catch (Throwable throwable) {
            // A setup failure is recorded as a failed upload with code 0 and returned without
            // retry.
            UploadStats.record(UploadStats.TYPE_BATCH, false, 0, System.currentTimeMillis() - startTime);
            return new UploadResult(false, 0, RewardConstants.decode(""), false);
        }
        NetResponse response = loader.execute();
        String message = RewardConstants.decode("");
        int errCode = 0;
        boolean isSuccess = false;
        boolean forceRetry = false;
        try {
            // A null response returns failure with code 0 and is not recorded in UploadStats.
            if (response == null) {
                return new UploadResult(false, errCode, message, forceRetry);
            }
            if (response.isSuccess() && !TextUtils.isEmpty(response.getBody())) {
                JSONObject resData = new JSONObject(response.getBody());
                // The body's own code decides the result: 20000 is success and 60005 asks for a
                // retry; errCode still holds the HTTP status.
                int code = resData.optInt(RewardConstants.decode(""), -1);
                message = resData.optString(RewardConstants.decode(""), "");
                isSuccess = code == 20000;
                forceRetry = code == 60005;
            }
            errCode = response.getCode();
            if (!response.isSuccess()) {
                // For a failed status, the response message replaces the one read from the body.
                message = response.getMessage();
            }
        } catch (Throwable throwable) {

        }
        // Parsing exceptions keep the defaults, and the attempt is still recorded.
        UploadStats.record(UploadStats.TYPE_BATCH, isSuccess, errCode, System.currentTimeMillis() - startTime);
        return new UploadResult(isSuccess, errCode, message, forceRetry);
    }

    /**
     * Immutable result of a config request: the server code, its success flag and the parsed
     * config data.
     */
    public static class ConfigResponse {

        public final int code;
        public final boolean isSuccess;
        public final ConfigData config;

        private ConfigResponse(int code, boolean isSuccess, ConfigData config) {
            this.code = code;
            this.isSuccess = isSuccess;
            this.config = config;
        }

        /**
         * Returns null only for a null input. A missing data object leaves the ConfigData with
         * default fields, and a missing code reads as 0.
         */
        public static ConfigResponse fromJson(JSONObject message) {
            if (message == null) {
                return null;
            }
            int code = message.optInt(LoadInfo.decode(""));
            boolean isSuccess = message.optBoolean(LoadInfo.decode(""));
            JSONObject data = message.optJSONObject(LoadInfo.decode(""));
            ConfigData config = new ConfigData();
            if (data != null) {
                try {
                    config.setInterval(data.optInt(LoadInfo.decode("")));
                    config.setMaxCount(data.optInt(LoadInfo.decode("")));
                    config.setType(data.optInt(LoadInfo.decode("")));
                    config.setMessage(data.optString(LoadInfo.decode("")));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return new ConfigResponse(code, isSuccess, config);
        }

    }

    /**
     * Immutable parse of an ad reply. requestAd reads the codes, message, ids, response type and
     * the server start and end times used in its stats.
     */
    public static class AdResponse {

        final int code;
        final int errorCode;
        final String message;
        final String detail;
        @Nullable
        public final AdInfo adList;
        final String requestId;

        final int responseType;

        final long startTime;
        final long endTime;
        final ArrayList<Integer> idList;
        private AdResponse(String requestId,
                           int code,
                           int errorCode,
                           String message,
                           int responseType,
                           String detail,
                           @Nullable AdInfo adList,
                           long startTime,
                           long endTime,
                           ArrayList<Integer> idList) {
            this.code = code;
            this.errorCode = errorCode;
            this.message = message;
            this.detail = detail;
            this.adList = adList;
            this.requestId = requestId;
            this.responseType = responseType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.idList = idList;
        }

        /**
         * Missing numeric fields read as 0 and missing strings as empty. AdParser supplies the ad
         * list and id list; when it returns null, both are null, and requestAd answers a null list
         * with the generic failure.
         */
        public static AdResponse fromJson(JSONObject data, AdSlot adSlot, AdRequestExtra requestExtra) {
            final String requestId = data.optString(Logger.decode(""));
            final int code = data.optInt(Logger.decode(""));

            long startTime = data.optLong(Logger.decode(""));
            long endTime = data.optLong(Logger.decode(""));
            final int errorCode = data.optInt(Logger.decode(""));
            final String message = data.optString(Logger.decode(""));
            final String detail = data.optString(Logger.decode(""));
            final int responseType = data.optInt(Logger.decode(""));
            Pair<AdInfo, ArrayList<Integer>> pair = AdParser.parse(data, adSlot, requestExtra);

            if (pair != null && pair.first != null) {
                // The cache time is set only when a parsed ad list exists.
                pair.first.setCacheTime(data.optLong(Logger.decode("")));
            }
            if (pair == null) {
                return new AdResponse(requestId, code, errorCode, message, responseType, detail, null, startTime, endTime, null);
            } else {
                return new AdResponse(requestId, code, errorCode, message, responseType, detail, pair.first, startTime, endTime, pair.second);
            }
        }
    }
}
