// Stand-in for Play Billing's client. No store is reached here: every purchase answers unpaid
// (billing unavailable), so the app keeps its ads.
package com.android.billingclient.api;

import android.app.Activity;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public BillingResult launchBillingFlow(Activity activity, String productId) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available for " + productId);
    }
}
