// Stand-in for Meta's BiddingKit (an ad bidding service that is not rebuilt here): called members only.
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat {
    BANNER_HEIGHT_50, BANNER_HEIGHT_90, BANNER_HEIGHT_250, INTERSTITIAL, REWARDED_VIDEO, NATIVE
}
