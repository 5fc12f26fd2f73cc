/* Stand-in for Play services' status of a request: 0 is success (7: network error). */
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() { return statusCode == 0; }
    public int getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
    @Override public Status getStatus() { return this; }
}
