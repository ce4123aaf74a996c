/*
 * Requests an Audience Network bid through BiddingKit for the entry's app and placement ids,
 * passes the result to the listener, and keeps the bid so that notifyWin or notifyLoss can report
 * the auction outcome. Configuration and format checks fail fast through the listener before any
 * network call is made.
 */
package com.melteno.strategy.inhouse.facebook;

import android.content.Context;

import com.facebook.ads.BidderTokenProvider;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.event.DGAdBidCustomEvent;

import java.util.Map;

/**
 * Audience Network bidding event: asks BiddingKit for a bid on the entry's placement and tells it
 * whether the bid won.
 */
public class FacebookEvent extends DGAdBidCustomEvent {
    private BidWithNotification mBid;

    @Override
    public void loadBid(Context context, DGAdType adType, Listener listener, Map<String, Object> info) {
        // Invalid configuration is reported at once as a failure and no SDK work starts.
        if (!DGFacebook.isValid(adType, info)) {
            listener.handleBidResponseFailure("invalid facebook config: " + info);
            return;
        }
        DGFacebook.init(context);
        Object height = info.get("adHeight");
        // A missing or non-numeric adHeight is passed as 0 when choosing the bid format.
        FacebookAdBidFormat format = DGFacebook.getBidFormat(adType, height instanceof Number ? ((Number) height).intValue() : 0);
        // A null format means this ad type and height have no matching bid format.
        if (format == null) {
            listener.handleBidResponseFailure("no facebook bid format for " + adType);
            return;
        }
        String bidderToken = BidderTokenProvider.getBidderToken(context);
        // The app and placement ids must be Strings under those keys, or the casts throw.
        new FacebookBidder.Builder((String) info.get(DGFacebook.APP_ID_KEY), (String) info.get(DGFacebook.PLACEMENT_ID_KEY), format, bidderToken)
                .buildWithNotifier()
                .retrieveBidWithNotificationCompleted(new BidResponseCallback() {
                    @Override
                    public void handleBidResponse(BidWithNotification bid) {
                        // The bid is kept so that the auction outcome can be reported on it later.
                        mBid = bid;
                        listener.handleBidResponse(DGFacebook.toBid(bid));
                    }

                    @Override
                    public void handleBidResponseFailure(String error) {
                        listener.handleBidResponseFailure(error);
                    }
                });
    }

    @Override
    public void notifyWin() {
        // Before a bid arrives, and after onInvalidate, win and loss notices do nothing.
        if (mBid != null) mBid.notifyWin();
    }

    @Override
    public void notifyLoss() {
        if (mBid != null) mBid.notifyLoss();
    }

    @Override
    public void onInvalidate() {
        mBid = null;
    }
}
