// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.gen.BidWithNotification;

public interface BidResponseCallback {
    void handleBidResponse(BidWithNotification bidWithNotification);
    void handleBidResponseFailure(String error);
}
