/*
 * Runs a small real-time bidding auction for one placement: startAuction sends one OpenRTB bid
 * request per endpoint through the exchange service, and each request reports back through
 * onRtbRequestSuccess or onRtbRequestFailed. Both callbacks funnel into onSingleRequestComplete,
 * which counts finished requests against totalRequests and, once they match, picks the
 * highest-priced bid from the collected responses and hands it with a failure reason code to the
 * AuctionListener. The responses list, the two counters and the reason code are shared by all
 * callbacks of one auction and are reset by startAuction. After destroy, callbacks return early
 * and the listener is not called.
 */
package com.renlarix.sdk.internal;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.iab.omid.library.mobilefuse.adsession.Partner;
import com.renlarix.sdk.AdController;
import com.renlarix.sdk.LocationService;
import com.renlarix.sdk.RenlaRix;
import com.renlarix.sdk.RenlaRixSettings;
import com.renlarix.sdk.RenlaRixTargetingData;
import com.renlarix.sdk.SensorService;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;
import com.renlarix.sdk.http.AdExchangeService;
import com.renlarix.sdk.http.AdExchangeServiceFactory;
import com.renlarix.sdk.http.HttpResponseData;
import com.renlarix.sdk.identity.ExtendedUserIdService;
import com.renlarix.sdk.mraid.MraidAdRenderer;
import com.renlarix.sdk.omid.OmidService;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;
import com.renlarix.sdk.privacy.PrivacyPrefsDefaultsResolver;
import com.renlarix.sdk.rtb.ApiFramework;
import com.renlarix.sdk.rtb.DeviceType;
import com.renlarix.sdk.rtb.DisplayManager;
import com.renlarix.sdk.rtb.ImpInterstitial;
import com.renlarix.sdk.rtb.ImpSecure;
import com.renlarix.sdk.rtb.ImpVideoPlaybackMethod;
import com.renlarix.sdk.rtb.LocationType;
import com.renlarix.sdk.rtb.Protocol;
import com.renlarix.sdk.rtb.RegsCoppa;
import com.renlarix.sdk.rtb.RegsGdpr;
import com.renlarix.sdk.telemetry.TelemetryAction;
import com.renlarix.sdk.telemetry.TelemetryActionFactory;
import com.renlarix.sdk.telemetry.TelemetryActionParam;
import com.renlarix.sdk.telemetry.TelemetrySdkActionType;
import com.renlarix.sdk.telemetry.TelemetrySdkParamType;
import com.renlarix.sdk.user.Gender;
import com.renlarix.sdk.vast.VastAdRenderer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one auction at a time; startAuction must run before any callback so that
 * responses is a list and totalRequests is set.
 */
public class RtbAuctioneer {
    /**
     * Package-private and not final, so code in this package can swap the exchange service before
     * requests are scheduled.
     */
    AdExchangeService adExchangeService;
    /**
     * Once true, both request callbacks return without counting, so the listener is never called
     * for this auction.
     */
    private boolean destroyed;
    @NonNull
    private final Context context;
    private AdController adController;
    private boolean isFullscreenAd;
    private RtbPlacement placement;
    private List<RtbResponse> responses;
    /**
     * 0 means nothing has arrived yet, 1 means a response arrived, and 2 means at least one
     * request failed. A 2 is never lowered again, so with one failed and one answered endpoint the
     * listener gets 2 whatever the order.
     */
    private int responseFailureReason = 0;
    private AuctionListener listener;
    /**
     * Incremented only through onSingleRequestComplete; the auction finishes when it equals
     * totalRequests.
     */
    private int completedRequests;
    private int totalRequests;

    public RtbAuctioneer(RtbPlacement placement, AdController adController, boolean isFullscreenAd,
                         AuctionListener listener) throws Throwable {
        this.placement = placement;
        this.adController = adController;
        this.isFullscreenAd = isFullscreenAd;
        this.listener = listener;
        this.context = adController.getContext();
        this.adExchangeService = AdExchangeServiceFactory.getAdExchangeService();
    }

    /**
     * Builds the OpenRTB request body for one endpoint and, as a side effect, appends telemetry
     * parameters (media types, request id, test mode, ad size) to telemetryExtras. Any exception
     * is caught and printed, and an empty string is then logged and returned.
     */
    private String createRtbRequestJsonBody(RtbPlacement.RtbEndpoint endpoint, List<TelemetryActionParam> telemetryExtras) throws Throwable {
        String jsonBody = "";
        try {
            AdController.AdType adType = adController.getAdType();
            adController.getAdInstanceInfo().fillTelemetryExtras(telemetryExtras);
            telemetryExtras.add(new TelemetryActionParam(
                    TelemetrySdkParamType.MEDIA_TYPES,
                    String.join(",", endpoint.getMediaTypesNames()),
                    true));

            /* Declare often-used values */
            JSONArray apiFrameworkList = new JSONArray();
            for (ApiFramework framework : MraidAdRenderer.getSupportedApiFrameworks()) {
                apiFrameworkList.put(framework.getValue());
            }
            JSONArray protocolList = new JSONArray();
            for (Protocol protocol : VastAdRenderer.getSupportedProtocols()) {
                protocolList.put(protocol.getValue());
            }

            /* Construct the JSON object */
            JSONObject rtbRequestJson = new JSONObject();
            // A fresh id per call, so each endpoint's request carries its own id, which is also
            // recorded for telemetry.
            String requestId = Utils.getUniqueId();
            rtbRequestJson.put("id", requestId);
            telemetryExtras.add(new TelemetryActionParam(TelemetrySdkParamType.RTB_REQUEST_ID, requestId, true));

            /* app object */
            JSONObject appObject = new JSONObject();
            appObject.put("bundle", context.getPackageName());
            appObject.put("name", RenlaRixSettings.getAppName());
            appObject.put("ver", RenlaRixSettings.getAppVersionName());
            JSONObject publisherObject = new JSONObject();
            publisherObject.put("id", placement.getPublisherId() + "");
            appObject.put("publisher", publisherObject);
            rtbRequestJson.put("app", appObject);
            // Sent as 1 or 0 rather than a boolean, as the JSON value uses numbers.
            rtbRequestJson.put("test", adController.isLockedSessionTestMode() ? 1 : 0); // include test mode
            telemetryExtras.add(new TelemetryActionParam(TelemetrySdkParamType.TEST_MODE,
                    String.valueOf(adController.isLockedSessionTestMode()), true));

            /* device with ifa */
            JSONObject deviceObject = new JSONObject();
            deviceObject.put("ifa", RenlaRixSettings.getAdvertisingId());
            deviceObject.put("lmt", RenlaRixSettings.isLimitTrackingEnabled() ? 1 : 0);
            deviceObject.put("ua", RenlaRixSettings.getUserAgent());
            deviceObject.put("ip", RenlaRixSettings.getDeviceIp());
            String deviceLanguage = RenlaRixSettings.getDeviceLanguage();
            if (deviceLanguage != null) deviceObject.put("language", deviceLanguage);
            // Tablets and phones are the only two device types sent.
            int deviceType = (RenlaRixSettings.isTabletDevice() ? DeviceType.TABLET : DeviceType.PHONE).getValue();
            deviceObject.put("devicetype", deviceType);
            int[] deviceScreenSize = Utils.getDeviceScreenSize();
            deviceObject.put("w", deviceScreenSize[0]);
            deviceObject.put("h", deviceScreenSize[1]);

            /* geo */
            if (!RenlaRixSettings.isLimitTrackingEnabled()) {
                Location deviceLocation = LocationService.getLastKnownLocation(context);
                if (deviceLocation != null) {
                    JSONObject geoObject = new JSONObject();
                    geoObject.put("lat", (float) deviceLocation.getLatitude());
                    geoObject.put("lon", (float) deviceLocation.getLongitude());
                    geoObject.put("type", LocationType.GPS_LOCATION_SERVICES.getValue());

                    JSONObject geoExtObject = new JSONObject();
                    JSONObject renlaRixExtLocationObject = new JSONObject();
                    // Tracks whether altitude or pressure was found, so the ext object is attached
                    // only when it has content.
                    boolean addExtLocation = false;
                    if (deviceLocation.hasAltitude()) {
                        addExtLocation = true;
                        renlaRixExtLocationObject.put("altitude", (float) deviceLocation.getAltitude());
                    }
                    Float pressure = SensorService.getLastPressure(context);
                    if (pressure != null) {
                        addExtLocation = true;
                        renlaRixExtLocationObject.put("pressure", pressure.floatValue());
                    }

                    if (addExtLocation) {
                        geoExtObject.put("mf", renlaRixExtLocationObject);
                        geoObject.put("ext", geoExtObject);
                    }
                    deviceObject.put("geo", geoObject);
                }
            }

            rtbRequestJson.put("device", deviceObject);

            /* user object */
            JSONObject userObject = new JSONObject();
            // Runs before the preferences are read so that the values read below reflect whatever
            // defaults it resolves.
            PrivacyPrefsDefaultsResolver.resolveDefaults(context);
            RenlaRixPrivacyPreferences privacyPreferences = RenlaRix.getPrivacyPreferences();
            if (privacyPreferences.getIabConsentString() != null) {
                JSONObject userExtObject = new JSONObject();
                userExtObject.put("consent", privacyPreferences.getIabConsentString());
                userObject.put("ext", userExtObject);
            }
            // A year of birth of 0 or less is treated as unset and omitted.
            if (RenlaRixTargetingData.getYearOfBirth() > 0)
                userObject.put("yob", RenlaRixTargetingData.getYearOfBirth());

            if (RenlaRixTargetingData.getGender() != Gender.UNKNOWN)
                userObject.put("gender", RenlaRixTargetingData.getGender().getValue());

            // The user object is sent only if consent, year of birth or gender was added;
            // otherwise the key is left out.
            if (userObject.length() > 0)
                rtbRequestJson.put("user", userObject);

            /* regs */
            JSONObject regsObject = new JSONObject();
            int isCoppa = (privacyPreferences.isSubjectToCoppa() ? RegsCoppa.YES : RegsCoppa.NO).getValue();
            regsObject.put("coppa", isCoppa);

            JSONObject regsExtObject = new JSONObject();
            regsExtObject.put("gdpr", (privacyPreferences.isSubjectToGdpr() ? RegsGdpr.YES : RegsGdpr.NO).getValue());
            if (privacyPreferences.getUsPrivacyConsentString() != null)
                regsExtObject.put("us_privacy", privacyPreferences.getUsPrivacyConsentString());
            regsObject.put("ext", regsExtObject);
            rtbRequestJson.put("regs", regsObject);

            /* imp */
            JSONObject impObject = new JSONObject();
            // The impression id is always "1" because each request carries exactly one impression.
            impObject.put("tagid", endpoint.tagId);
            impObject.put("id", "1");

            /* imp::video */
            if (endpoint.hasVideoMediaType()) {
                JSONObject videoObject = new JSONObject();
                // Video size is sent as 1x1 rather than the ad view's size.
                videoObject.put("w", 1);
                videoObject.put("h", 1);
                telemetryExtras.add(new TelemetryActionParam(TelemetrySdkParamType.AD_SIZE, "1x1", true));
                videoObject.put("api", apiFrameworkList);
                videoObject.put("protocols", protocolList);

                ObservableConfig config = adController.getObservableConfig();
                // Counts as muted only when a config exists, holds the MUTED key and that value is
                // true; every other case asks for sound-on playback.
                boolean muted = config != null && config.hasValue(ObservableConfigKey.MUTED)
                        && config.getBooleanValue(ObservableConfigKey.MUTED);
                JSONArray playbackMethods = new JSONArray();
                if (muted) {
                    playbackMethods.put(ImpVideoPlaybackMethod.ON_PAGE_LOAD_WITH_SOUND_OFF.getValue());
                } else {
                    playbackMethods.put(ImpVideoPlaybackMethod.ON_PAGE_LOAD_WITH_SOUND_ON.getValue());
                }
                videoObject.put("playbackmethod", playbackMethods);

                // Rewarded ads are sent without skip fields; every other ad type is marked
                // skippable.
                if (adType != AdController.AdType.REWARDED) {
                    videoObject.put("skip", 1);
                    if (config != null && config.hasValue(ObservableConfigKey.MAX_CLOSE_BUTTON_DELAY)) {
                        // The config value is in milliseconds and converted to seconds for
                        // skipmin, e.g. 5000 becomes 5.0. The -1 default and the check below keep
                        // skipmin out when no valid delay is stored.
                        long startDelay = config.getLongValue(ObservableConfigKey.MAX_CLOSE_BUTTON_DELAY, -1L);
                        if (startDelay > -1) {
                            videoObject.put("skipmin", startDelay / 1000.0f);
                        }
                    }
                }
                impObject.put("video", videoObject);
            }

            /* imp::banner */
            if (endpoint.hasBannerMediaType()) {
                JSONObject formatObject = new JSONObject();
                int width = adController.getAdWidth();
                int height = adController.getAdHeight();
                // Fullscreen ads report 1x1 instead of the controller's size; otherwise a 320x50
                // banner is sent, and logged for telemetry, as "320x50".
                if (isFullscreenAd) {
                    width = 1;
                    height = 1;
                }
                formatObject.put("w", width);
                formatObject.put("h", height);
                telemetryExtras.add(new TelemetryActionParam(TelemetrySdkParamType.AD_SIZE, width + "x" + height, true));

                JSONObject bannerObject = new JSONObject();
                bannerObject.put("api", apiFrameworkList);
                JSONArray formatArray = new JSONArray();
                formatArray.put(formatObject);
                bannerObject.put("format", formatArray);
                impObject.put("banner", bannerObject);
            }
            // Marked as interstitial for interstitial or pulltab ad types or any fullscreen ad,
            // even when the ad type is something else.
            int isInstl = ((adType == AdController.AdType.INTERSTITIAL || adType == AdController.AdType.PULLTAB || isFullscreenAd)
                    ? ImpInterstitial.INTERSTITIAL_OR_FULLSCREEN
                    : ImpInterstitial.NOT_INTERSTITIAL).getValue();

            impObject.put("instl", isInstl);
            impObject.put("secure", ImpSecure.SECURE.getValue());
            impObject.put("displaymanager", DisplayManager.MFX.getValue());
            impObject.put("displaymanagerver", RenlaRix.getSdkVersion());

            JSONObject impExtObject = new JSONObject();
            // Collects the SDK-specific impression extensions; the ext object is attached only if
            // at least one of them is present.
            JSONObject renlaRixObject = new JSONObject();
            // Add the test Celtra ID, if exists
            String testCeltraId = RenlaRixSettings.getTestCeltraIdForPlacement(endpoint.tagId);
            if (testCeltraId != null) {
                renlaRixObject.put("celtratestid", testCeltraId);
            }
            // Add the module name, if provided
            if ((RenlaRixSettings.getSdkModuleName() != null) && (RenlaRixSettings.getSdkModuleVersion() != null)) {
                renlaRixObject.put("module", RenlaRixSettings.getSdkModuleName());
                renlaRixObject.put("modulever", RenlaRixSettings.getSdkModuleVersion());
            }
            // Add the adapter name, if provided
            if ((RenlaRixSettings.getSdkAdapterName() != null) && (RenlaRixSettings.getSdkAdapterVersion() != null)) {
                renlaRixObject.put("adapter", RenlaRixSettings.getSdkAdapterName());
                renlaRixObject.put("adapterver", RenlaRixSettings.getSdkAdapterVersion());
            }
            if (renlaRixObject.length() > 0) {
                impExtObject.put("mf", renlaRixObject);
                impObject.put("ext", impExtObject);
            }

            JSONArray impArray = new JSONArray();
            impArray.put(impObject);
            rtbRequestJson.put("imp", impArray);

            Partner omidPartner = OmidService.getOmidPartner();
            JSONObject sourceObject = new JSONObject();
            // OMID partner name and version
            JSONObject sourceExtObject = new JSONObject();
            sourceExtObject.put("omidpn", omidPartner.getName());
            sourceExtObject.put("omidpv", omidPartner.getVersion());
            sourceObject.put("ext", sourceExtObject);
            rtbRequestJson.put("source", sourceObject);

            // copy extended user IDs to the request
            ExtendedUserIdService.includeIdsToRtbRequest(rtbRequestJson);

            jsonBody = rtbRequestJson.toString();
        } catch (Throwable exception) {
            exception.printStackTrace();
        }

        RenlaRix.logDebug("Bid Request: " + jsonBody);
        return jsonBody;
    }

    /**
     * Returns the top bid across all collected responses, or null if none has a bid. The strict
     * greater-than keeps the earlier response on equal prices, e.g. bids of 2.0 and 2.0 keep the
     * first one added.
     */
    private RtbResponse.RtbBid getBidWithHighestPrice() throws Throwable {
        RtbResponse.RtbBid winningBid = null;
        for (RtbResponse response : responses) {
            RtbResponse.RtbBid bid = response.getBidWithHighestPrice();
            if (bid != null && (winningBid == null || bid.getPrice() > winningBid.getPrice())) {
                winningBid = bid;
            }
        }
        return winningBid;
    }

    /**
     * Safe to call more than once; the flag is set before cancelling, so callbacks that fire
     * during cancellation already see it and return.
     */
    public void destroy() throws Throwable {
        if (destroyed) {
            return;
        }

        destroyed = true;

        // Copied to a local so the null check and the cancel call use the same reference.
        AdExchangeService exchangeService = adExchangeService;
        if (exchangeService != null) {
            try {
                exchangeService.cancelAllAwaitingRequests();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public AdController getAdController() {
        return adController;
    }

    public RtbPlacement getPlacement() {
        return placement;
    }

    /**
     * A failure still counts as a finished request, so the auction completes even when every
     * endpoint fails. A status code of 0 or less is not logged.
     */
    void onRtbRequestFailed(RtbPlacement.RtbEndpoint endpoint, int httpResultCode) {
        try {
            if (destroyed) {
                return;
            }

            if (httpResultCode > 0) {
                RenlaRix.logError("Bid Response HTTP status code: " + httpResultCode);
            }

            // Failure overrides any earlier value, so the final reason is 2 whenever at least one
            // request failed.
            responseFailureReason = 2;
            onSingleRequestComplete();
        } catch (final Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    /**
     * Parses a bid response, reports it to telemetry, keeps it if valid, then counts the request
     * as finished.
     */
    void onRtbRequestSuccess(RtbPlacement.RtbEndpoint endpoint, HttpResponseData responseData) {
        try {
            if (destroyed) {
                return;
            }

            // The inner catch ensures onSingleRequestComplete still runs after a parse or
            // telemetry error, so one bad response cannot leave the count short and the auction
            // unfinished.
            try {
                RenlaRix.logDebug("Bid Response: " + responseData.getBody());

                List<TelemetryActionParam> telemetryExtras = new ArrayList<>();
                adController.getAdInstanceInfo().fillTelemetryExtras(telemetryExtras);
                TelemetryAction receivedAction = null;
                if (!responseData.getBody().isEmpty()) {
                    RtbResponse currentResponse = new RtbResponse(endpoint, responseData.getBody(),
                            telemetryExtras);

                    receivedAction = TelemetryActionFactory.createHttpResponseAction(this,
                            TelemetrySdkActionType.RTB_BID_RESPONSE_RECEIVED,
                            responseData.getTelemetryRequestAction(),
                            responseData.getStatusCode(),
                            responseData.getBody(),
                            telemetryExtras);
                    adController.getTelemetryAgent().onAction(receivedAction);

                    // Parse errors are reported as a warning, but the response can still be kept
                    // if it is otherwise valid.
                    if (!currentResponse.errors.isEmpty()) {
                        List<TelemetryActionParam> reasonParams = new ArrayList<>();
                        reasonParams.add(new TelemetryActionParam(TelemetrySdkParamType.REASON,
                                "Parse Error: " + String.join(", ", currentResponse.errors), true));
                        TelemetryAction warnAction = TelemetryActionFactory.createWarnAction(this,
                                TelemetrySdkActionType.RTB_INELIGIBLE_RESPONSE,
                                reasonParams);
                        adController.getTelemetryAgent().onAction(warnAction);
                    }

                    if (currentResponse.isValid()) {
                        responses.add(currentResponse);
                    }

                    // A received response moves the reason from 0 to 1 but never lowers an earlier
                    // failure's 2.
                    if (responseFailureReason != 2) {
                        responseFailureReason = 1;
                    }
                } else {
                    receivedAction = TelemetryActionFactory.createHttpResponseAction(this,
                            TelemetrySdkActionType.RTB_BID_RESPONSE_RECEIVED,
                            responseData.getTelemetryRequestAction(),
                            responseData.getStatusCode(),
                            null,
                            null);
                    adController.getTelemetryAgent().onAction(receivedAction);
                    // An empty body also counts as a response, but only raises the reason when
                    // nothing has been recorded yet.
                    if (responseFailureReason == 0) {
                        responseFailureReason = 1;
                    }
                }
            } catch (Throwable exception) {
                exception.printStackTrace();
            }

            onSingleRequestComplete();
        } catch (final Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    /**
     * Only the call that brings completedRequests up to totalRequests selects the winner and
     * notifies the listener; the listener is told even when no bid won, with a null winner.
     */
    void onSingleRequestComplete() throws Throwable {
        completedRequests++;
        if (completedRequests == totalRequests) {
            RtbResponse.RtbBid winningBid = getBidWithHighestPrice();
            if (winningBid != null) {
                // The winning bid's own telemetry list is extended with the ad instance parameters
                // before being sent with the selection event.
                List<TelemetryActionParam> markBidParams = winningBid.getTelemetryExtras();
                adController.getAdInstanceInfo().fillTelemetryExtras(markBidParams);
                TelemetryAction markBidAction = TelemetryActionFactory.createDebugAction(this,
                        TelemetrySdkActionType.RTB_WINING_BID_SELECTED,
                        markBidParams);
                adController.getTelemetryAgent().onAction(markBidAction);
            }
            listener.onAuctionComplete(this, winningBid, responseFailureReason);
        }
    }

    void scheduleRtbEndpointRequest(RtbPlacement.RtbEndpoint endpoint) throws Throwable {
        RenlaRix.logDebug("Send RTB request to endpoint: " + endpoint.getUrl());
        List<TelemetryActionParam> requestExtras = new ArrayList<>();
        // The body is built while the arguments are evaluated, before the send call, so
        // requestExtras already holds the request's telemetry parameters when it is passed along.
        adExchangeService.sendOpenRtbRequest(
                context,
                endpoint,
                createRtbRequestJsonBody(endpoint, requestExtras),
                (responseData) -> onRtbRequestSuccess(endpoint, responseData),
                (httpStatusCode) -> onRtbRequestFailed(endpoint, httpStatusCode),
                adController.getTelemetryAgent(),
                requestExtras
        );
    }

    /**
     * Resets state so the auction can be started again. totalRequests is set before any request is
     * sent, so a callback that arrives early still compares against the full count. A placement
     * without endpoints completes at once with no bid (reason 1).
     */
    public void startAuction() throws Throwable {
        responses = new ArrayList<>();
        completedRequests = 0;
        responseFailureReason = 0;
        // Endpoints that were never parsed are treated as an empty list rather than failing.
        List<RtbPlacement.RtbEndpoint> endpoints = this.placement.endpoints != null ? this.placement.endpoints : new ArrayList<>();
        totalRequests = endpoints.size();
        if (totalRequests == 0) {
            listener.onAuctionComplete(this, null, 1);
            return;
        }
        for (RtbPlacement.RtbEndpoint endpoint : endpoints) {
            scheduleRtbEndpointRequest(endpoint);
        }
    }

    /**
     * Receives the auction result once per auction; failureReason uses the same 0, 1, 2 codes as
     * responseFailureReason.
     */
    public interface AuctionListener {
        void onAuctionComplete(RtbAuctioneer auctioneer, RtbResponse.RtbBid winner, int failureReason) throws Throwable;
    }
}
