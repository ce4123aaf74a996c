// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
package com.facebook.biddingkit.gen;

public interface Bid {
    String getBidderName();
    String getCurrency();
    String getPayload();
    String getPlacementId();
    double getPrice();
}
