/*
 * Converts either store product JSON or Play Billing ProductDetails into BillingProduct values.
 * For ProductDetails, price, micros and currency come from the first one-time offer when the type
 * is inapp, and otherwise from the first pricing phase of the first subscription offer, with empty
 * or zero defaults when neither exists. The JSON path falls back between alternative key names,
 * while the ProductDetails path builds a matching JSON string, so both kinds expose the same
 * originalJson keys. The helpers are stateless and can be called in any order.
 */
package com.melteno.iap.googleplay;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

final class BillingProductMapper {

    private BillingProductMapper() {
    }

    /**
     * Each field falls back when missing: productId to sku, type to inapp, iconUrl to icon_url,
     * other text to an empty string and micros to 0. The offer token is always null here, and
     * originalJson is the input serialised again.
     */
    static BillingProduct fromJson(JSONObject productJson) {
        return new BillingProduct(
                productJson.optString("productId", productJson.optString("sku")),
                productJson.optString("type", BillingClient.ProductType.INAPP),
                productJson.optString("title"),
                productJson.optString("description"),
                productJson.optString("price"),
                productJson.optLong("price_amount_micros", 0L),
                productJson.optString("price_currency_code"),
                productJson.toString(),
                productJson.optString("iconUrl", productJson.optString("icon_url")),
                null);
    }

    /**
     * The three price values are resolved once, so the BillingProduct fields and the generated
     * JSON always carry the same numbers; the icon URL is always empty on this path.
     */
    static BillingProduct fromProductDetails(ProductDetails productDetails) {
        String formattedPrice = getPrice(productDetails);
        long priceAmountMicros = getPriceAmountMicros(productDetails);
        String priceCurrencyCode = getPriceCurrencyCode(productDetails);
        return new BillingProduct(
                productDetails.getProductId(),
                productDetails.getProductType(),
                productDetails.getTitle(),
                productDetails.getDescription(),
                formattedPrice,
                priceAmountMicros,
                priceCurrencyCode,
                toOriginalJson(
                        productDetails.getProductId(),
                        productDetails.getProductType(),
                        productDetails.getTitle(),
                        productDetails.getDescription(),
                        formattedPrice,
                        priceAmountMicros,
                        priceCurrencyCode),
                "",
                getOfferToken(productDetails));
    }

    /**
     * The product id is written under both productId and sku, so a later fromJson call on this
     * text finds it under either key.
     */
    private static String toOriginalJson(String productId,
                                         String productType,
                                         String title,
                                         String description,
                                         String formattedPrice,
                                         long priceAmountMicros,
                                         String priceCurrencyCode) {
        JSONObject productJson = new JSONObject();
        try {
            productJson.put("productId", productId);
            productJson.put("sku", productId);
            productJson.put("type", productType);
            productJson.put("title", title);
            productJson.put("description", description);
            productJson.put("price", formattedPrice);
            productJson.put("price_amount_micros", priceAmountMicros);
            productJson.put("price_currency_code", priceCurrencyCode);
        } catch (JSONException ignored) {
        }
        // If a put throws, the exception is ignored and any keys already added are still
        // serialised.
        return productJson.toString();
    }

    /**
     * An inapp product with a one-time offer returns that offer's price; for a subs product
     * firstOneTimeOffer returns null, so the first pricing phase is used, and if that phase is an
     * introductory one, its price is what gets reported.
     */
    private static String getPrice(ProductDetails productDetails) {
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = firstOneTimeOffer(productDetails);
        if (oneTimeOffer != null) {
            return oneTimeOffer.getFormattedPrice();
        }

        ProductDetails.PricingPhase pricingPhase = firstSubscriptionPricingPhase(productDetails);
        return pricingPhase != null ? pricingPhase.getFormattedPrice() : "";
    }

    /**
     * Uses the same offer-then-phase order as getPrice, returning 0 when neither exists.
     */
    private static long getPriceAmountMicros(ProductDetails productDetails) {
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = firstOneTimeOffer(productDetails);
        if (oneTimeOffer != null) {
            return oneTimeOffer.getPriceAmountMicros();
        }

        ProductDetails.PricingPhase pricingPhase = firstSubscriptionPricingPhase(productDetails);
        return pricingPhase != null ? pricingPhase.getPriceAmountMicros() : 0L;
    }

    /**
     * Uses the same order again, returning an empty string when neither exists.
     */
    private static String getPriceCurrencyCode(ProductDetails productDetails) {
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = firstOneTimeOffer(productDetails);
        if (oneTimeOffer != null) {
            return oneTimeOffer.getPriceCurrencyCode();
        }

        ProductDetails.PricingPhase pricingPhase = firstSubscriptionPricingPhase(productDetails);
        return pricingPhase != null ? pricingPhase.getPriceCurrencyCode() : "";
    }

    private static String getOfferToken(ProductDetails productDetails) {
        // A subscription takes the token of its first subscription offer. Every other type falls
        // through to firstOneTimeOffer, which yields null for any type other than inapp.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            //noinspection ConstantConditions
            if (productDetails.getSubscriptionOfferDetails() == null
                    || productDetails.getSubscriptionOfferDetails().isEmpty()) {
                return null;
            }
            return productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        }

        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = firstOneTimeOffer(productDetails);
        return oneTimeOffer != null ? oneTimeOffer.getOfferToken() : null;
    }

    /**
     * For inapp products, the first entry of the offer list is preferred; when that list is null
     * or empty, the single-offer getter is used. Any other type yields null.
     */
    private static ProductDetails.OneTimePurchaseOfferDetails firstOneTimeOffer(
            ProductDetails productDetails) {
        if (!BillingClient.ProductType.INAPP.equals(productDetails.getProductType())) {
            return null;
        }

        if (productDetails.getOneTimePurchaseOfferDetailsList() != null
                && !productDetails.getOneTimePurchaseOfferDetailsList().isEmpty()) {
            return productDetails.getOneTimePurchaseOfferDetailsList().get(0);
        }

        return productDetails.getOneTimePurchaseOfferDetails();
    }

    /**
     * A missing offer list, pricing phases object or phase list, or an empty list, returns null,
     * which the getters turn into an empty string or 0.
     */
    private static ProductDetails.PricingPhase firstSubscriptionPricingPhase(
            ProductDetails productDetails) {
        //noinspection ConstantConditions
        if (productDetails.getSubscriptionOfferDetails() == null
                || productDetails.getSubscriptionOfferDetails().isEmpty()) {
            return null;
        }

        ProductDetails.SubscriptionOfferDetails offer =
                productDetails.getSubscriptionOfferDetails().get(0);
        //noinspection ConstantConditions
        if (offer.getPricingPhases() == null
                || offer.getPricingPhases().getPricingPhaseList() == null
                || offer.getPricingPhases().getPricingPhaseList().isEmpty()) {
            return null;
        }

        return offer.getPricingPhases().getPricingPhaseList().get(0);
    }
}
