// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.impl;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

public class MaxErrorImpl implements MaxError {
    private final int code;
    private final String message;

    public MaxErrorImpl(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override public int getCode() { return code; }
    @Override public String getMessage() { return message; }
    /**
     * Always null here; SDK load errors may carry waterfall info.
     */
    @Override public MaxAdWaterfallInfo getWaterfall() { return null; }
}
