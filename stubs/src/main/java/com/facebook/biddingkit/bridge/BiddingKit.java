// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
// init keeps the application context (getAppContext() != null once started); bids are taken through
// facebook.bidder.FacebookBidder.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public class BiddingKit {
    private static Context appContext;
    private static boolean debugBuild;

    public static void init(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setDebugBuild(boolean debug) {
        debugBuild = debug;
    }
}
