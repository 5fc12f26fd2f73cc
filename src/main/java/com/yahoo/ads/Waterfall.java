package com.yahoo.ads;

import java.util.Map;

import unnamed.Ad;
import unnamed.AdError;
import unnamed.AdRequestParams;

/**
 * Defines a collection of fetchable waterfall items.
 */
public interface Waterfall {
    /**
     * Returns the metadata associated with this waterfall.
     *
     * @return metadata
     */
    Map<String, Object> getMetadata();

    /**
     * Returns the waterfall items for the {@link Waterfall}.
     *
     * @return the waterfall items
     */
    WaterfallItem[] getWaterfallItems();

    /**
     * Defines an individual waterfall item request which knows how to fetch itself.
     */
    public interface WaterfallItem {
        /**
         * Get the metadata from the waterfall item
         *
         * @return the waterfall item metadata
         */
        Map<String, Object> getMetadata();

        /**
         * Fetch the {@link AdRequestParams} for this waterfall item.
         *
         * @param context The ad context
         *
         * @return The result for this item, holding either the content or an error.
         * A null result, or one with neither content nor error, means no fill.
         */
        FetchResult fetch(final Ad context);

        /**
         * Result of a {@link WaterfallItem#fetch(Ad)} call.
         */
        final class FetchResult {
            /**
             * Each constructor sets at most one of content and error. Passing null leaves both
             * unset, which the runner treats as no fill.
             */
            public final AdRequestParams content;
            public final AdError error;

            public FetchResult(final AdRequestParams content) {
                this.content = content;
                this.error = null;
            }

            /**
             * A null error here yields a result with neither field set, so it reads as no fill
             * rather than as an error.
             */
            public FetchResult(final AdError error) {
                this.content = null;
                this.error = error;
            }
        }
    }
}
