// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
// A bid request answers on the main thread with a price in cents computed from the placement and format.
package com.facebook.biddingkit.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.util.UUID;

public class BiddingKit {
    public interface BidCallback {
        void onBid(BidWithNotification bid);
        void onFailure(String error);
    }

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

    public static void requestBid(String appId, String placementId, FacebookAdBidFormat format, BidCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appContext == null) {
                callback.onFailure("BiddingKit is not initialized");
                return;
            }
            double cents = 100 + Math.floorMod((placementId + format).hashCode(), 1900);
            String payload = UUID.nameUUIDFromBytes((appId + placementId + format).getBytes()).toString();
            callback.onBid(new BidWithNotification() {
                public double getPrice() { return cents; }
                public String getBidderName() { return "FACEBOOK_BIDDER"; }
                public String getPayload() { return payload; }
                public String getCurrency() { return "USD"; }
                public String getPlacementId() { return placementId; }
                public void notifyWin() { if (debugBuild) Log.d("BiddingKit", "win " + placementId + " " + cents); }
                public void notifyLoss() { if (debugBuild) Log.d("BiddingKit", "loss " + placementId + " " + cents); }
            });
        });
    }
}
