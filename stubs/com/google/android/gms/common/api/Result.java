/* Stand-in for Play services' result of a request. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
