// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
package com.facebook.biddingkit.gen;

public interface BidWithNotification {
    double getPrice();
    String getBidderName();
    String getPayload();
    String getCurrency();
    String getPlacementId();
    void notifyWin();
    void notifyLoss();
}
