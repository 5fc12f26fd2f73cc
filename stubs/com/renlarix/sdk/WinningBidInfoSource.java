package com.renlarix.sdk;

/** Stand-in for the ad SDK's WinningBidInfoSource: an ad that can tell its winning bid. */
public interface WinningBidInfoSource {
    WinningBidInfo getWinningBidInfo();
}
