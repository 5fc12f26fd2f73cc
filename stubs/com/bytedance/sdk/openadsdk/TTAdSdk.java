// Stand-in for Pangle SDK's entry point (not served): debug log off; initialized once the container has a context.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.core.InternalContainer;

public final class TTAdSdk {
    public static final class AdManager {
        public int getDebugLog() {
            return 0;
        }
    }

    private static final AdManager adManager = new AdManager();

    public static AdManager getAdManager() {
        return adManager;
    }

    public static boolean isInitSuccess() {
        return InternalContainer.getContext() != null;
    }
}
