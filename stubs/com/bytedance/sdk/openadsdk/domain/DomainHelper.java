// Stand-in for Pangle SDK's domain switcher (not served): keeps the URL.
package com.bytedance.sdk.openadsdk.domain;

import com.bytedance.sdk.component.net.request.BaseRequest;

public final class DomainHelper {
    public static String resolveUrl(BaseRequest request, String url) {
        return url;
    }
}
