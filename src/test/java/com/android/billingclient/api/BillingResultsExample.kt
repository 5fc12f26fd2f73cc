/*
 * Prints, rather than asserts, what the billing result holders hold when nothing was bought or
 * loaded: a purchases result split into its status and list, and a product details result with a
 * null list, which compares unequal to a copy holding an empty list.
 */
package com.android.billingclient.api

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Run: mvn -B -q test -Dtest=BillingResultsExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner::class)
class BillingResultsExample {
    @Test
    fun unpaid() {
        val (_, purchases) = PurchasesResult(BillingResult(), emptyList())
        println("Purchases: $purchases (unpaid)")
        val details = ProductDetailsResult(BillingResult(), null)
        println("Product details: ${details.productDetailsList ?: "none loaded"}; empty list is another answer: "
            + (details != details.copy(productDetailsList = emptyList())))
    }
}
