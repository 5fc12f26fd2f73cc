/*
 * Pairs a BillingResult with a purchases list that is never null.
 */
package com.android.billingclient.api

data class PurchasesResult(
    val billingResult: BillingResult,
    val purchasesList: List<Purchase>
)
