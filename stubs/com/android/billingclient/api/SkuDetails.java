// Stand-in for Play Billing's SkuDetails: a Play Billing SKU's details.
package com.android.billingclient.api;

public class SkuDetails {
}
