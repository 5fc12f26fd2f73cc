/*
 * Walks the waterfall stored in the ad context under "response.waterfall", fetching items in order
 * until one yields content that an ad adapter accepts. Each item's outcome is reported once
 * through the handler returned by the tracker's startItem, and the tracker's answer decides
 * whether to try the next item. A success is recorded by putting the winning item and adapter into
 * the ad context, and the loop also checks for that adapter to stop. Whether or not any item
 * filled, run ends by posting a FetchMessage with what 3 to the handler.
 */
package com.yahoo.ads;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import unnamed.Ad;
import unnamed.AdAdapter;
import unnamed.AdError;

/**
 * Fetches the waterfall items in order and posts the result to the handler.
 */
final class WaterfallRunnable implements Runnable {
    private static final String TAG = WaterfallRunnable.class.getSimpleName();
    private final static Logger LOG = Logger.getInstance(WaterfallRunnable.class);
    private final AdRequest adRequest;
    private final Ad adContext;
    private final Waterfall waterfall;
    private final Handler handler;
    private final WaterfallTracker tracker;

    WaterfallRunnable(final AdRequest adRequest,
                      final Ad adContext,
                      final Handler handler) {
        this.adRequest = adRequest;
        this.adContext = adContext;
        // The waterfall may be null; the tracker is still built with it, and run then skips the
        // loop and only posts the message.
        this.waterfall = adContext.get("response.waterfall", Waterfall.class, null);
        this.handler = handler;
        tracker = new WaterfallTracker(waterfall);
    }

    /**
     * The posted FetchMessage carries this runnable, so the receiver of that message can reach
     * this method to pass a later result to the tracker.
     */
    void onItemResult(final AdError error) {
        tracker.reportResult(error);
    }

    @Override
    public void run() {
        if (waterfall != null) {
            Waterfall.WaterfallItem[] waterfallItems = waterfall.getWaterfallItems();
            if (waterfallItems != null) {
                for (Waterfall.WaterfallItem item : waterfallItems) {
                    WaterfallTracker.ItemResultHandler resultHandler = tracker.startItem(item);
                    Waterfall.WaterfallItem.FetchResult itemResult = null;
                    AdError error = null;
                    try {
                        // A null result and a result without content both count as no fill with
                        // code -1, though a result's own error is kept if it has one; any
                        // Throwable from fetch becomes code -3.
                        itemResult = item.fetch(adContext);
                        if (itemResult == null) {
                            error = new AdError(TAG, "No fill", -1);
                        } else if (itemResult.content == null) {
                            error = itemResult.error != null ? itemResult.error :
                                    new AdError(TAG, "No fill", -1);
                        }
                    } catch (Throwable throwable) {
                        LOG.error("Unexpected Throwable from WaterfallItem.fetch().", throwable);
                        error = new AdError(TAG, "Error fetching data", -3);
                    }

                    boolean tryNext = false;
                    if (error == null) {
                        // Reached only when content is non-null; the adapter class comes from the
                        // request, not from the waterfall item.
                        Class adapterClass = adRequest.adAdapterClass;
                        AdAdapter adapter = YASAds
                                .createAdAdapter(adapterClass,
                                        itemResult.content);
                        if (adapter != null) {
                            // A prepare error is logged in full but replaced by a generic code -3
                            // error, so the tracker sees the same error whatever the adapter
                            // reported.
                            error = adapter.prepare(adContext, itemResult.content);
                            if (error != null) {
                                LOG.error(String.format("Error occurred while preparing ad adapter: %s", error));
                                error = new AdError(TAG, "Error preparing adapter", -3);
                            } else {
                                // Written only on success; the adapter set here makes the check
                                // below leave the loop even when the tracker would allow another
                                // item.
                                adContext.put("response.waterfallItem", item);
                                adContext.setAdAdapter(adapter);
                            }
                        } else {
                            if (Logger.isLoggable(Log.DEBUG)) {
                                LOG.debug(String.format("Could not find an ad adapter for class [%s] and content:\n%s",
                                                adapterClass,
                                                itemResult.content));
                            }
                            error = new AdError(TAG, "Could not find an ad adapter", -3);
                        }
                    }
                    // Each started item reports exactly one result here, null meaning success.
                    tryNext = resultHandler.onResult(error);
                    // leave the waterfall when told to or once an ad adapter is set
                    if (!tryNext || adContext.getAdAdapter() != null) {
                        break;
                    }
                }
            }
        }

        // Sent even when the waterfall or its items are null or every item failed.
        FetchMessage fetchMessage = new FetchMessage(adRequest, adContext, this);
        // what = 3: waterfall fetch complete
        Message message = handler.obtainMessage(3,
                fetchMessage);
        handler.sendMessage(message);
    }

    /**
     * Carries the request, context and runnable in the message's obj so the handler has all three
     * on its own thread.
     */
    static final class FetchMessage {

        final AdRequest adRequest;
        final Ad adContext;

        final WaterfallRunnable fetcher;

        FetchMessage(final AdRequest adRequest,
                     final Ad adContext,
                     final WaterfallRunnable fetcher) {
            this.adRequest = adRequest;
            this.adContext = adContext;
            this.fetcher = fetcher;
        }
    }
}
