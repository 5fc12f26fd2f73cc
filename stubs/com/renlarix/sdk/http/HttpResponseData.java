package com.renlarix.sdk.http;

import com.renlarix.sdk.telemetry.TelemetryAction;

/** Stand-in for the ad SDK's HttpResponseData: status, body and the request's telemetry action. */
public class HttpResponseData {
    private final int statusCode;
    private final String body;
    private final TelemetryAction telemetryRequestAction;

    public HttpResponseData(int statusCode, String body, TelemetryAction telemetryRequestAction) {
        this.statusCode = statusCode;
        this.body = body == null ? "" : body;
        this.telemetryRequestAction = telemetryRequestAction;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public TelemetryAction getTelemetryRequestAction() {
        return telemetryRequestAction;
    }
}
