/*
 * Pairs a BillingResult with the SKU details list, which may be null.
 */
package com.android.billingclient.api

data class SkuDetailsResult(
    val billingResult: BillingResult,
    val skuDetailsList: List<SkuDetails>?
)
