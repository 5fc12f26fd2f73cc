/* Stand-in for Play services' callback of a pending result (called on the main thread). */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
