/*
 * Checks that the billing result holders compare by content. Equal status and list give equal
 * results, while two separately built BillingResult objects make the results unequal. A null list
 * never equals an empty one, and a ConsumeResult whose token is nulled through copy equals one
 * built with null.
 */
package com.android.billingclient.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingResultsTest {
    private val status = BillingResult()

    @Test
    fun resultsCompareByContentAndTellNullFromEmpty() {
        val purchase = Purchase()
        assertEquals(PurchasesResult(status, listOf(purchase)), PurchasesResult(status, listOf(purchase)))
        assertNotEquals(PurchasesResult(status, listOf(purchase)), PurchasesResult(BillingResult(), listOf(purchase)))
        assertNotEquals(ProductDetailsResult(status, null), ProductDetailsResult(status, emptyList()))
        assertNotEquals(SkuDetailsResult(status, null), SkuDetailsResult(status, emptyList()))
        assertNotEquals(PurchaseHistoryResult(status, null), PurchaseHistoryResult(status, emptyList()))
        assertEquals(ConsumeResult(status, null), ConsumeResult(status, "t").copy(purchaseToken = null))
    }
}
