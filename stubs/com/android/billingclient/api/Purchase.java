// Stand-in for Play Billing's Purchase: a Play Billing purchase.
package com.android.billingclient.api;

public class Purchase {
}
