// Stand-in for Play Billing's ConsumeParams (see BillingClient).
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setPurchaseToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * A null token is kept here, while Play Billing's build throws.
         */
        public ConsumeParams build() {
            return new ConsumeParams(token);
        }
    }
}
