// Stand-in for Play Billing's BillingResult: the result (response code and message) of a Play Billing call.
package com.android.billingclient.api;

public class BillingResult {
}
