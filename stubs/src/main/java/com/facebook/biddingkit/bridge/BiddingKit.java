// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public class BiddingKit {
    private static Context appContext;
    private static boolean debugBuild;

    public static void init(Context context) {
        appContext = context;
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static void setDebugBuild(boolean debug) {
        debugBuild = debug;
    }

    public static boolean isDebugBuild() {
        return debugBuild;
    }
}
