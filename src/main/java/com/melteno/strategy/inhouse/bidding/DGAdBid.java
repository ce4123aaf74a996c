/*
 * Holds one network's bid, built through a Builder and unchangeable afterwards. Only the Builder
 * can construct it, and it copies every field once in the private constructor.
 */
package com.melteno.strategy.inhouse.bidding;

/**
 * A network's bid: its eCPM price and currency, the bidder and the payload that loads the ad.
 */
public class DGAdBid {
    /**
     * Price is the eCPM of the bid; it is 0.0 when the builder never set one.
     */
    private final double mPrice;
    private final String mBidderName;
    private final String mPayload;
    private final String mCurrency;
    private final String mPlacementId;

    /**
     * Later calls on the builder don't affect a bid that has already been built.
     */
    private DGAdBid(Builder builder) {
        mPrice = builder.mPrice;
        mBidderName = builder.mBidderName;
        mPayload = builder.mPayload;
        mCurrency = builder.mCurrency;
        mPlacementId = builder.mPlacementId;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getBidderName() {
        return mBidderName;
    }

    public String getPayload() {
        return mPayload;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public static class Builder {
        private double mPrice;
        private String mBidderName;
        private String mPayload;
        /**
         * Bids are in USD unless setCurrency is called; the other String fields stay null until
         * set.
         */
        private String mCurrency = "USD";
        private String mPlacementId;

        public Builder setPrice(double price) {
            mPrice = price;
            return this;
        }

        public Builder setBidderName(String bidderName) {
            mBidderName = bidderName;
            return this;
        }

        public Builder setPayload(String payload) {
            mPayload = payload;
            return this;
        }

        public Builder setCurrency(String currency) {
            mCurrency = currency;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            mPlacementId = placementId;
            return this;
        }

        public DGAdBid build() {
            return new DGAdBid(this);
        }
    }
}
