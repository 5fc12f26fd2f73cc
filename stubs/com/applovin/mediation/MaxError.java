/*
 * Stand-in for AppLovin MAX's load or display error.
 */
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Always empty here; MAX reports the networks it asked.
     */
    public MaxAdWaterfallInfo getWaterfall() {
        return new MaxAdWaterfallInfo();
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
