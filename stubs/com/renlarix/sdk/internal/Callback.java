package com.renlarix.sdk.internal;

/** Stand-in for the ad SDK's Callback: one value handed back. */
public interface Callback<T> {
    void call(T value);
}
