// Stand-in for Pangle SDK's advertising id provider (not served): no advertising id is read here.
package com.com.bytedance.overseas.sdk.id;

public final class AdIdProvider {
    private static final AdIdProvider instance = new AdIdProvider();

    public static AdIdProvider getInstance() {
        return instance;
    }

    public String getId() {
        return "";
    }
}
