// Stand-in for the Yahoo Mobile SDK ad request record (not served).
package com.yahoo.ads;

import unnamed.AdRequestOptions;

final class AdRequest {
    final WaterfallProvider waterfallProvider;
    final AdRequestOptions options;
    final Class adAdapterClass;
    final int timeout;
    final YASAds.AdRequestListener listener;

    AdRequest(final WaterfallProvider waterfallProvider, final AdRequestOptions options, final Class adAdapterClass,
              final int timeout, final YASAds.AdRequestListener listener) {
        this.waterfallProvider = waterfallProvider;
        this.options = options;
        this.adAdapterClass = adAdapterClass;
        this.timeout = timeout;
        this.listener = listener;
    }
}
