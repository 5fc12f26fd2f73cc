// Stand-in for the Yahoo Mobile SDK waterfall provider type (not served).
package com.yahoo.ads;

import unnamed.AdError;
import unnamed.AdRequestOptions;
import unnamed.Provider;

public interface WaterfallProvider extends Provider {
    /** Loads the waterfall for a request; called on the core thread. */
    Waterfall load(AdRequestOptions options, int timeout) throws AdException;

    final class AdException extends Exception {
        public final AdError error;

        public AdException(final AdError error) {
            super(error.toString());
            this.error = error;
        }
    }
}
