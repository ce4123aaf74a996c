package com.melteno.strategy.inhouse.adapter;

import android.content.Context;

import com.facebook.biddingkit.bridge.BiddingKit;
import com.melteno.googlead.common.utils.DGAdLog;

/**
 * Start-up checks of the networks' SDKs that the in-house adapters use.
 */
public class AdSupports {
    /** Audience Network bids only once BiddingKit has been started; logs when it has not. */
    public static boolean checkFacebookInit(Context context) {
        boolean initialized = BiddingKit.getAppContext() != null;
        if (!initialized) {
            DGAdLog.INSTANCE.e("AdSupports", "Facebook BiddingKit is not initialized: " + context.getPackageName());
        }
        return initialized;
    }
}
