// Stand-in for Pangle SDK's upload result (not served).
package com.bytedance.sdk.openadsdk.event;

public class UploadResult {
    public final boolean success;
    public final int code;
    public final String message;
    public final boolean retry;

    public UploadResult(boolean success, int code, String message, boolean retry) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.retry = retry;
    }
}
