// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
package com.facebook.biddingkit.gen;

public interface BidWithNotification extends Bid {
    void notifyLoss();
    void notifyWin();
}
