// Stand-in for Play Billing's ProductDetails: a Play Billing product's details.
package com.android.billingclient.api;

public class ProductDetails {
}
