// Stand-in for Pangle SDK's init entry (not served): the time the SDK was started.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGSdk {
    public static long INIT_TIME = System.currentTimeMillis();
}
