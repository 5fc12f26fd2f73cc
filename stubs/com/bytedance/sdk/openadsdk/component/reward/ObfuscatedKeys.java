// Stand-in for Pangle SDK's hidden-string decoder (not served): a pass-through, nothing is decoded.
package com.bytedance.sdk.openadsdk.component.reward;

public final class ObfuscatedKeys {
    public static String decode(String s) {
        return s;
    }

}
