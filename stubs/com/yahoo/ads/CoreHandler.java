// Stand-in for the Yahoo Mobile SDK core handler (not served): loads the waterfall, runs it and
// answers the listener when the runner posts what=3.
package com.yahoo.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import unnamed.Ad;
import unnamed.AdError;

final class CoreHandler extends Handler {
    CoreHandler(final Looper looper) {
        super(looper);
    }

    void sendAdRequest(final AdRequest adRequest) {
        post(() -> {
            final Ad ad = new Ad();
            try {
                ad.put("response.waterfall", adRequest.waterfallProvider.load(adRequest.options, adRequest.timeout));
            } catch (WaterfallProvider.AdException e) {
                adRequest.listener.onRequestComplete(null, e.error, false);
                return;
            }
            new WaterfallRunnable(adRequest, ad, this).run();
        });
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg.what != 3) {
            return;
        }
        final WaterfallRunnable.FetchMessage fetch = (WaterfallRunnable.FetchMessage) msg.obj;
        if (fetch.adContext.getAdAdapter() != null) {
            fetch.adRequest.listener.onRequestComplete(fetch.adContext, null, false);
        } else {
            fetch.adRequest.listener.onRequestComplete(null, new AdError(CoreHandler.class.getName(), "No fill", -1), false);
        }
    }
}
