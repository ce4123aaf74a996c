// Stand-in for Play Billing's ProductDetails (see BillingClient): one price, as a one-time offer for an in-app product
// or as the single pricing phase of a subscription's only offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId, productType, title, description;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(String productId, String productType, String title, String description, String price, long micros, String currency) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        // The offer token here is made from the id, while Play Billing hands back an opaque token
        // from Play.
        String offerToken = "offer-" + productId;
        PricingPhase phase = new PricingPhase(price, micros, currency);
        boolean subs = BillingClient.ProductType.SUBS.equals(productType);
        // Play Billing can return several offers and pricing phases, such as a free trial ahead of
        // the paid phase.
        this.oneTime = subs ? null : new OneTimePurchaseOfferDetails(phase, offerToken);
        this.subscriptionOffers = subs ? Collections.singletonList(new SubscriptionOfferDetails(offerToken, phase)) : null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTime == null ? null : Collections.singletonList(oneTime);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public static final class PricingPhase {
        private final String price;
        private final long micros;
        private final String currency;

        PricingPhase(String price, long micros, String currency) {
            this.price = price;
            this.micros = micros;
            this.currency = currency;
        }

        public String getFormattedPrice() {
            return price;
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase phase;
        private final String offerToken;

        OneTimePurchaseOfferDetails(PricingPhase phase, String offerToken) {
            this.phase = phase;
            this.offerToken = offerToken;
        }

        public String getFormattedPrice() {
            return phase.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return phase.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return phase.getPriceCurrencyCode();
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.phases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }
}
