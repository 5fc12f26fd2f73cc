// Stand-in for the Yahoo Mobile SDK plugin helpers (not served).
package com.yahoo.ads;

import unnamed.ContextHandler;
import unnamed.StringUtils;

final class PluginUtils {
    static boolean canHandle(final String contextId, final ContextHandler handler) {
        return !StringUtils.isEmpty(contextId) && handler != null;
    }
}
