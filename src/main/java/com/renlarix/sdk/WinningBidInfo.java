package com.renlarix.sdk;

import androidx.annotation.NonNull;

/**
 * A simple POJO class which holds the bid/impression's bid data.
 */
public class WinningBidInfo {

    /**
     * The single-argument constructor uses this currency.
     */
    public static final String CURRENCY_USD = "USD";
    public static final String DEFAULT_CURRENCY = CURRENCY_USD;
    /**
     * Winning bid CPM price.
     */
    private final float cpmPrice;

    /**
     * CPM price currency, USD by default
     */
    @NonNull
    private final String currency;

    /**
     * Creates the USD-CPM based {@linkplain WinningBidInfo} object
     *
     * @param cpmPrice bid CPM price in USD currency
     */
    public WinningBidInfo(float cpmPrice) {
        this(cpmPrice, DEFAULT_CURRENCY);
    }

    /**
     * Creates the CPM based {@linkplain WinningBidInfo} object
     *
     * @param cpmPrice bid CPM price
     * @param currency the price currency in which the {@code cpmPrice} is denominated
     */
    public WinningBidInfo(float cpmPrice, @NonNull String currency) {
        // Both values are stored as given, with no check of the price sign or the currency code.
        // Fields are final, so an instance never changes.
        this.cpmPrice = cpmPrice;
        this.currency = currency;
    }

    public float getCpmPrice() {
        return cpmPrice;
    }

    @NonNull
    public String getCurrency() {
        return currency;
    }
}
