// Stand-in for Pangle SDK's HTTP response (not served).
package com.bytedance.sdk.component.net;

public class NetResponse {
    private final int code;
    private final String message;
    private final String body;
    private final long duration;

    public NetResponse(int code, String message, String body, long duration) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.duration = duration;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }

    public long getDuration() {
        return duration;
    }
}
