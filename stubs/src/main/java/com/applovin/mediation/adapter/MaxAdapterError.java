// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    /**
     * Only two of the SDK's predefined errors exist here.
     */
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError UNSPECIFIED = new MaxAdapterError(-1, "Unspecified Error");

    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
