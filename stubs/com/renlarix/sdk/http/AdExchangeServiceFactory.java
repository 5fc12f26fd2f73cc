package com.renlarix.sdk.http;

/** Stand-in for the ad SDK's AdExchangeServiceFactory: one service per caller, so a cancel stays its own. */
public class AdExchangeServiceFactory {
    public static AdExchangeService getAdExchangeService() {
        return new AdExchangeService();
    }
}
