/*
 * Pairs a BillingResult with purchase history records, whose list may be null.
 */
package com.android.billingclient.api

data class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?
)
