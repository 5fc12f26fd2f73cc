// Stand-in for Play Billing's PurchaseHistoryRecord: a Play Billing purchase history record.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
