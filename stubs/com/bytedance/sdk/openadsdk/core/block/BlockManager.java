// Stand-in for Pangle SDK's code-id block list (not served): ids in the set are refused.
package com.bytedance.sdk.openadsdk.core.block;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BlockManager {
    public static final Set<String> blocked = new CopyOnWriteArraySet<>();

    public static boolean isAllBlocked() {
        return blocked.contains("*");
    }

    public static boolean isBlocked(String codeId) {
        return codeId != null && blocked.contains(codeId);
    }

    public static String getBlockMessage() {
        return blocked.isEmpty() ? "" : "blocked: " + blocked;
    }
}
