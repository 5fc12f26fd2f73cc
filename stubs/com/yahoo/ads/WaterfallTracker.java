// Stand-in for the Yahoo Mobile SDK waterfall tracker (not served): records each item's result.
// ItemResultHandler.onResult returns true when the waterfall should go on to the next item.
package com.yahoo.ads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AdError;

final class WaterfallTracker {
    final Waterfall waterfall;
    final List<Object> results = new CopyOnWriteArrayList<>();

    interface ItemResultHandler {
        boolean onResult(AdError error);
    }

    WaterfallTracker(final Waterfall waterfall) {
        this.waterfall = waterfall;
    }

    ItemResultHandler startItem(final Waterfall.WaterfallItem item) {
        return error -> {
            results.add(error != null ? error : item);
            return error != null;
        };
    }

    void reportResult(final AdError error) {
        results.add(error);
    }
}
