package com.yahoo.ads.inlineplacement;

import android.view.View;

import unnamed.AdAdapter;
import unnamed.AdError;
import unnamed.SessionTracker;

/**
 * Basic interface for inline ad adapters to implement.
 */
public interface InlineAdapter extends AdAdapter {
    /**
     * Indicates if the ad content is ready
     *
     * @return true when the adapter is ready
     */
    boolean isReady();

    /**
     * Indicates if the ad is expanded
     *
     * @return true if the ad is expanded
     */
    boolean isExpanded();

    /**
     * Get the {@link SessionTracker} object for session tracking.
     */
    public SessionTracker getAdSession();
    /**
     * Set indication if the ad is expanded
     */
    void setExpanded(boolean expanded);

    /**
     * This method should return the native {@link View} in which the ad adapter will render.
     *
     * @return the view
     */
    View getView();

    /**
     * Release the adapter
     */
    void release();

    /**
     * Destroy the adapter.
     */
    void destroy();

    /**
     * Set the listener on the InlineAdapter
     *
     * @param listener the listener
     */
    void setListener(final InlineAdapter.InlineListener listener);

    /**
     * Callbacks from inside the ad adapter.
     */
    public interface InlineListener {
        /**
         * This method is called after the ad creative has successfully loaded.
         */
        void onAdLoaded();

        /**
         * This method is called when an error occurs. The parameter will define the error
         *
         * @param adError The adError type
         */
        void onAdError(AdError adError);

        /**
         * This method is called when the ad view expands.
         */
        void onAdExpanded();

        /**
         * This method is called when the ad view collapses.
         */
        void onAdClosed();

        /**
         * This method is called when the user performs an action that would
         * take them out of the application such as clicking a link.
         */
        void onAdLeftApplication();

        /**
         * This method is called after an ad is clicked.
         */
        void onAdClicked();
    }

}
