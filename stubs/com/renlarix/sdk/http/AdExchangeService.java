package com.renlarix.sdk.http;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.renlarix.sdk.internal.RtbPlacement;
import com.renlarix.sdk.network.GzipStringPostRequest;
import com.renlarix.sdk.network.HttpRequestQueue;
import com.renlarix.sdk.telemetry.TelemetryAction;
import com.renlarix.sdk.telemetry.TelemetryActionParam;
import com.renlarix.sdk.telemetry.TelemetryAgent;
import com.renlarix.sdk.telemetry.TelemetrySdkActionType;

import java.util.List;

/**
 * Stand-in for the ad SDK's AdExchangeService: POSTs the OpenRTB request (gzip, JSON) to the
 * endpoint's URL through the SDK's request queue; answers (on the main thread) with the status and
 * body, or the failed status (-1 without a response).
 */
public class AdExchangeService {
    private final Object tag = new Object();
    private Context context;

    public interface SuccessCallback {
        void onSuccess(HttpResponseData responseData);
    }

    public interface FailureCallback {
        void onFailure(int httpStatusCode);
    }

    public void sendOpenRtbRequest(Context context, RtbPlacement.RtbEndpoint endpoint, String body,
                                   SuccessCallback onSuccess, FailureCallback onFailure,
                                   TelemetryAgent telemetryAgent, List<TelemetryActionParam> extras) throws Throwable {
        this.context = context;
        TelemetryAction requestAction = new TelemetryAction("INFO", this, TelemetrySdkActionType.RTB_BID_REQUEST_SENT, extras);
        telemetryAgent.onAction(requestAction);
        OpenRtbRequest[] request = new OpenRtbRequest[1];
        request[0] = new OpenRtbRequest(endpoint.getUrl(), body,
                response -> onSuccess.onSuccess(new HttpResponseData(request[0].statusCode, response, requestAction)),
                error -> onFailure.onFailure(error.networkResponse != null ? error.networkResponse.statusCode : -1));
        request[0].setTag(tag);
        HttpRequestQueue.getInstance(context).addToRequestQueue(request[0]);
    }

    public void cancelAllAwaitingRequests() throws Throwable {
        if (context != null) {
            HttpRequestQueue.getInstance(context).getRequestQueue().cancelAll(tag);
        }
    }

    private static class OpenRtbRequest extends GzipStringPostRequest {
        int statusCode;

        OpenRtbRequest(String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, body, listener, errorListener);
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            statusCode = response.statusCode;
            return super.parseNetworkResponse(response);
        }
    }
}
