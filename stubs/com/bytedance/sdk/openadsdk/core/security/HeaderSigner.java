// Stand-in for Pangle SDK's request header signer (not served): one header with SHA-256 of url and body, no secret; no token.
package com.bytedance.sdk.openadsdk.core.security;

import com.bytedance.sdk.component.utils.SignUtils;

import java.util.Collections;
import java.util.Map;

public final class HeaderSigner {
    public static Map<String, String> sign(String url, String body) {
        return Collections.singletonMap("X-Sign", SignUtils.sign(url + body));
    }

    public static String getToken() {
        return null;
    }
}
