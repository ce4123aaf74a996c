// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
// The Audience Network bidder answers on the main thread: once BiddingKit is started and given a bidder token, with a
// bid whose price (cents) is computed from the placement and format and whose payload names the placement and format
// (the Audience Network stand-in loads an ad from it). Win and loss notices are logged.
package com.facebook.biddingkit.facebook.bidder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class FacebookBidder implements BidderWithNotifier {
    public static class Builder {
        private final String appId;
        private final String placementId;
        private final FacebookAdBidFormat format;
        private final String bidToken;

        public Builder(String appId, String placementId, FacebookAdBidFormat adBidFormat, String bidToken) {
            this.appId = appId;
            this.placementId = placementId;
            this.format = adBidFormat;
            this.bidToken = bidToken;
        }

        public BidderWithNotifier buildWithNotifier() {
            return new FacebookBidder(this);
        }
    }

    private final Builder builder;

    private FacebookBidder(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void retrieveBidWithNotificationCompleted(BidResponseCallback callback) {
        String placementId = builder.placementId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (BiddingKit.getAppContext() == null) {
                callback.handleBidResponseFailure("BiddingKit is not initialized");
                return;
            }
            if (TextUtils.isEmpty(builder.bidToken) || TextUtils.isEmpty(placementId) || builder.format == null) {
                callback.handleBidResponseFailure("Invalid bid request: " + placementId);
                return;
            }
            double cents = 100 + Math.floorMod((placementId + builder.format).hashCode(), 1900);
            String payload;
            try {
                payload = new JSONObject().put("placement_id", placementId).put("format", builder.format.name())
                        .put("bid_id", UUID.nameUUIDFromBytes((builder.appId + placementId + builder.bidToken).getBytes()).toString())
                        .toString();
            } catch (JSONException e) {
                callback.handleBidResponseFailure(e.getMessage());
                return;
            }
            callback.handleBidResponse(new BidWithNotification() {
                public String getBidderName() { return "FACEBOOK_BIDDER"; }
                public String getCurrency() { return "USD"; }
                public String getPayload() { return payload; }
                public String getPlacementId() { return placementId; }
                public double getPrice() { return cents; }
                public void notifyWin() { Log.i("BiddingKit", "win " + placementId + " " + cents); }
                public void notifyLoss() { Log.i("BiddingKit", "loss " + placementId + " " + cents); }
            });
        });
    }
}
