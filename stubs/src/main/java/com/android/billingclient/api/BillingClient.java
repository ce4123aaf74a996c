// Stand-in for Google Play Billing Library 8's com.android.billingclient.api.BillingClient (a billing service is not
// rebuilt). It connects at once, answers product queries with details computed from the product ids, owns nothing and
// answers every purchase as not paid (USER_CANCELED). Only a test's own call to setNextPurchaseForTest makes the next
// purchase flow report that purchase; the app still checks its signature.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static Purchase sNextPurchase;
    private static final List<Purchase> sOwned = new ArrayList<>();

    /** Test hook: the next purchase flow reports this purchase (and the store then owns it). */
    public static void setNextPurchaseForTest(Purchase purchase) {
        sNextPurchase = purchase;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            // A null listener is accepted here, while Play Billing's build throws
            // IllegalArgumentException without one.
            return new BillingClient(listener);
        }
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Every feature reports OK here, while Play Billing answers from what the device's Play Store
     * supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            // The price is computed from the id: 0.99 to 9.99 USD.
            long micros = 990000L + 1000000L * Math.floorMod(p.productId.hashCode(), 10);
            String price = String.format(Locale.US, "$%.2f", micros / 1e6);
            list.add(new ProductDetails(p.productId, p.productType, p.productId, "Product " + p.productId, price, micros, "USD"));
        }
        handler.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(list)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : sOwned) {
            if (params.productType.equals(p.getProductType())) list.add(p);
        }
        handler.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean owned = false;
        for (Iterator<Purchase> it = sOwned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                it.remove();
                owned = true;
            }
        }
        BillingResult r = result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        handler.post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }

    /**
     * Answers OK for any token and leaves the owned purchase unacknowledged, while Play Billing's
     * later purchase queries report an acknowledged purchase as acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        handler.post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = sNextPurchase;
        sNextPurchase = null;
        handler.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null);
            } else {
                sOwned.add(purchase);
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
            }
        });
        return result(BillingResponseCode.OK, "");
    }
}
