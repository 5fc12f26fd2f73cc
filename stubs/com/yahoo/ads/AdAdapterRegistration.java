// Stand-in for the Yahoo Mobile SDK adapter registration (not served): requester class plus content filter.
package com.yahoo.ads;

import unnamed.AdAdapter;
import unnamed.AdRequestParams;
import unnamed.ContentFilter;

final class AdAdapterRegistration {
    final String pluginId;
    final Class requesterClass;
    final Class<? extends AdAdapter> adapterClass;
    final ContentFilter contentFilter;

    AdAdapterRegistration(final String pluginId, final Class requesterClass,
                          final Class<? extends AdAdapter> adapterClass, final ContentFilter contentFilter) {
        this.pluginId = pluginId;
        this.requesterClass = requesterClass;
        this.adapterClass = adapterClass;
        this.contentFilter = contentFilter;
    }

    boolean matches(final Class requesterClass, final AdRequestParams content) {
        return this.requesterClass == requesterClass && contentFilter.accepts(content);
    }
}
