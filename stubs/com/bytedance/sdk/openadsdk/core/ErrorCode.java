// Stand-in for Pangle SDK's error texts (not served).
package com.bytedance.sdk.openadsdk.core;

public final class ErrorCode {
    public static String getMessage(int code) {
        return "error " + code;
    }
}
