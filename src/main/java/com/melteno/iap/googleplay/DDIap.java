/*
 * Runs in-app billing for the game through a BillingManager that onCreate creates and then listens
 * to. Purchase, subscription, query and restore calls go to the manager, and its results come back
 * through the BillingUpdatesListener methods below. A purchase is consumed or acknowledged first,
 * and only when that succeeds does deliver run, which may set the stored no-ads flag and then
 * reports to the DDIapCallback. mPurchasingSku ties a launched flow to its outcome: deliver clears
 * it when the sku matches, failPurchasing clears it and reports the failure, and onResume skips
 * its query while it is set. onCreate must run before purchase, updateSubscription,
 * querySkuDetails and restore, because they use the manager without a null check.
 */
package com.melteno.iap.googleplay;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnitySkuType;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Owns the BillingManager and turns its updates into DDIapCallback calls: one purchase flow at a
 * time, consumables consumed and non-consumables and subscriptions acknowledged before delivery,
 * and the no-ads state kept in UserPrefs.
 */
public class DDIap implements BillingManager.BillingUpdatesListener {

    /**
     * Stored flag read by isNoAD; deliver sets it to true and testClearNoAd sets it back to false,
     * so it outlives app restarts.
     */
    private static final String kNoAdKey = "DDIap_NoAd";

    /**
     * Purchase types that turn no-ads on by themselves: bit 1 in-app, bit 2 subscriptions.
     */
    public enum DDIapType {
        InApp(1),
        Subs(2),
        /**
         * The value 3 has both bits set, so All.contains is true for both InApp and Subs.
         */
        All(3);

        private final long value;

        DDIapType(long value) {
            this.value = value;
        }

        /**
         * Matches on the exact value, so parse(3) gives All, while a value with no constant, such
         * as 0 or 4, gives null. Passing that null to setAutoNoAdTypes leaves automatic no-ads
         * off.
         */
        public static DDIapType parse(long value) {
            for (DDIapType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        boolean contains(DDIapType type) {
            // Bit test: All.contains(Subs) is 3 & 2 = 2, which is true; InApp.contains(Subs) is 1
            // & 2 = 0, which is false.
            return (value & type.value) != 0;
        }
    }

    /**
     * Created eagerly; all the state below lives on this one instance.
     */
    private static final DDIap sInstance = new DDIap();

    public static DDIap getInstance() {
        return sInstance;
    }

    private BillingManager mBillingManager;
    private DDIapCallback mCallback;
    /**
     * onPurchasesUpdated acknowledges skus in this list or in mNonConsumableList and consumes
     * every other sku.
     */
    private List<String> mSubsList;
    private List<String> mNonConsumableList;
    /**
     * Read in onCreate and onResume, so setIsQueryEnabled(false) has to come before onCreate to
     * stop the first purchase query.
     */
    private boolean mIsQueryEnabled = true;
    /**
     * When this is null, which is the default, no purchase type turns no-ads on by itself; only
     * the skus in mNoAdSkus can.
     */
    private DDIapType mAutoNoAdTypes;
    /**
     * Skus that turn no-ads on when delivered, whatever their type.
     */
    private final Set<String> mNoAdSkus = new HashSet<>();
    /**
     * The sku of the purchase flow in progress; null when none is.
     */
    private String mPurchasingSku;

    public void onCreate(String key, List<String> skuList, List<String> subList, DDIapCallback callback, List<String> nonConsumableList) {
        mCallback = callback;
        mSubsList = subList;
        mNonConsumableList = nonConsumableList;
        mBillingManager = new BillingManager(AppContext.getContext(), this, key, skuList, subList);
        // When queries are enabled, the connection's ready callback asks for owned purchases, and
        // the answer arrives in onPurchasesUpdated.
        mBillingManager.startServiceConnection(mIsQueryEnabled ? () -> mBillingManager.queryPurchases() : null);
    }

    public void setIsQueryEnabled(boolean enabled) {
        mIsQueryEnabled = enabled;
    }

    public void setAutoNoAdTypes(DDIapType types) {
        mAutoNoAdTypes = types;
    }

    /**
     * The skus are kept in a set, so adding the same sku twice leaves a single entry.
     */
    public void setNoAdInfo(String sku, boolean isNoAd) {
        if (isNoAd) {
            mNoAdSkus.add(sku);
        } else {
            mNoAdSkus.remove(sku);
        }
    }

    public boolean isNoAD() {
        return UserPrefs.getBoolForKey(kNoAdKey, false);
    }

    public void testClearNoAd() {
        UserPrefs.setBoolForKey(kNoAdKey, false);
    }

    public boolean isBillingSupported() {
        return mBillingManager != null && mBillingManager.isBillingSupported();
    }

    public String userManagerSubscription() {
        return "https://play.google.com/store/account/subscriptions?package=" + AppContext.getContext().getPackageName();
    }

    public Purchase[] getSubscriptions() {
        // Gives an empty array rather than null before onCreate.
        return mBillingManager != null ? mBillingManager.getSubscriptions() : new Purchase[0];
    }

    public IUnitySkuDetails getSkuDetails(String sku) {
        // Gives null both before onCreate and for a sku the manager has no product for.
        BillingProduct product = mBillingManager != null ? mBillingManager.getSkuDetails(sku) : null;
        return product != null ? toUnitySkuDetails(product) : null;
    }

    public void purchase(Activity activity, String sku) {
        updateSubscription(activity, null, sku);
    }

    public void subscription(Activity activity, String sku) {
        updateSubscription(activity, null, sku);
    }

    /**
     * The sku is recorded before the launch so that onPurchasesUpdated and the ack or consume
     * callbacks can match the outcome to this flow. A second launch before the first ends
     * overwrites it, and the first flow is then no longer tracked.
     */
    public void updateSubscription(Activity activity, String oldSku, String sku) {
        mPurchasingSku = sku;
        mBillingManager.launchBillingFlow(activity, sku, oldSku);
    }

    /**
     * Products already known are reported at once; otherwise they are queried.
     */
    public void querySkuDetails() {
        List<BillingProduct> products = mBillingManager.getSkuDetails();
        if (!products.isEmpty()) {
            mCallback.onIapQuerySkuDetailDidSucceed(products.toArray(new BillingProduct[0]));
        } else {
            // The query result comes back in onBillingProductsResponse and reaches the same
            // callback.
            mBillingManager.querySkuDetails();
        }
    }

    public void restore() {
        // Owned purchases come back through onPurchasesUpdated and are delivered again or finished
        // there. With no flow in progress, the VERIFY_FAILED branch reports nothing.
        mBillingManager.queryPurchases();
    }

    public void onStart() {
    }

    /**
     * Picks up purchases made while the app was away, unless a purchase flow is in progress.
     */
    public void onResume() {
        // The null check also makes onResume do nothing before onCreate.
        if (mBillingManager != null && mIsQueryEnabled && mPurchasingSku == null) {
            mBillingManager.queryPurchases();
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
    }

    public IUnitySkuDetails toUnitySkuDetails(BillingProduct product) {
        // Only the SUBS product type maps to UnitySkuType.Subs; every other type becomes InApp.
        return new SkuDetailsImpl(product, BillingClient.ProductType.SUBS.equals(product.getProductType()) ? UnitySkuType.Subs : UnitySkuType.InApp);
    }

    public IUnityPurchase toUnityPurchase(Purchase purchase) {
        return new UnityPurchase(purchase);
    }

    private boolean isSubs(String sku) {
        // Returns false when no subscription list was given; every sku then counts as in-app, both
        // for automatic no-ads and for the ack or consume choice.
        return mSubsList != null && mSubsList.contains(sku);
    }

    /**
     * Only the first sku is read. No-ads is set when that sku was marked through setNoAdInfo or
     * its type is in mAutoNoAdTypes: with All, any delivered sku sets it; with Subs, only skus in
     * mSubsList do. mPurchasingSku is cleared before the callback, so a flow started from inside
     * the callback is tracked afresh.
     */
    private void deliver(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        if (mNoAdSkus.contains(sku) || (mAutoNoAdTypes != null && mAutoNoAdTypes.contains(isSubs(sku) ? DDIapType.Subs : DDIapType.InApp))) {
            UserPrefs.setBoolForKey(kNoAdKey, true);
        }
        if (sku.equals(mPurchasingSku)) {
            mPurchasingSku = null;
        }
        mCallback.onIapPurchaseDidFinish(purchase);
    }

    /**
     * With no flow in progress this does nothing. Copying and clearing the sku before the callback
     * means each flow fails at most once.
     */
    private void failPurchasing(UnityBillingError error) {
        if (mPurchasingSku != null) {
            String sku = mPurchasingSku;
            mPurchasingSku = null;
            mCallback.onIapPurchaseDidFail(sku, error);
        }
    }

    @Override
    public void onBillingSetupFinished() {
        mCallback.onIapSetupDidFinish(isBillingSupported());
    }

    /**
     * A non-OK result fails the purchase in progress. On OK, each purchase is consumed or
     * acknowledged; a purchase in progress that is not among them (it failed the signature check)
     * fails with VERIFY_FAILED.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK code, such as a cancelled flow, fails only the flow in progress with the
        // mapped error; the purchase list is not read.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            failPurchasing(UnityBillingError.fromCode(billingResult.getResponseCode()));
            return;
        }
        // Set when any purchase in this update carries the sku of the flow in progress.
        boolean inProgressFound = false;
        for (Purchase purchase : purchases) {
            String sku = purchase.getSkus().get(0);
            inProgressFound |= sku.equals(mPurchasingSku);
            if (isSubs(sku) || (mNonConsumableList != null && mNonConsumableList.contains(sku))) {
                // A purchase that is already acknowledged, for example one found again by restore,
                // is delivered at once. The others are delivered in onAcknowledgePurchase once the
                // acknowledgement succeeds.
                if (purchase.isAcknowledged()) {
                    deliver(purchase);
                } else {
                    mBillingManager.ackAsync(purchase);
                }
            } else {
                // Consumables are delivered from onConsumePurchase after the consume succeeds.
                mBillingManager.consumeAsync(purchase);
            }
        }
        // Sends the manager's current subscriptions after every successful update when
        // subscriptions are configured, even if no purchase in the update was a subscription.
        if (mSubsList != null && !mSubsList.isEmpty()) {
            mCallback.onIapSubscriptionDidUpdate(mBillingManager.getSubscriptions());
        }
        if (!inProgressFound) {
            failPurchasing(UnityBillingError.VERIFY_FAILED);
        }
    }

    @Override
    public void onAcknowledgePurchase(@NonNull Purchase purchase, @NonNull BillingResult billingResult) {
        // Acknowledgement and consumption share one outcome path.
        onConsumePurchase(purchase, billingResult);
    }

    @Override
    public void onConsumePurchase(@NonNull Purchase purchase, @NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            deliver(purchase);
        } else if (purchase.getSkus().get(0).equals(mPurchasingSku)) {
            failPurchasing(UnityBillingError.fromCode(billingResult.getResponseCode()));
        }
    }

    @Override
    public void onBillingProductsResponse(@NonNull BillingResult billingResult, @NonNull List<BillingProduct> billingProducts) {
        // Passed on as is, even when the list is empty.
        mCallback.onIapQuerySkuDetailDidSucceed(billingProducts.toArray(new BillingProduct[0]));
    }

    /**
     * A purchase as the game sees it, read from the purchase JSON. A purchase with no order id is
     * a test order.
     */
    private static final class UnityPurchase implements IUnityPurchase {
        private final Purchase purchase;
        private final JSONObject json;

        /**
         * If the JSON does not parse, an empty object is kept, so getOrderId gives null,
         * getQuantity gives 1 and isTestOrder is true.
         */
        UnityPurchase(Purchase purchase) {
            this.purchase = purchase;
            JSONObject parsed;
            try {
                parsed = new JSONObject(purchase.getOriginalJson());
            } catch (JSONException e) {
                parsed = new JSONObject();
            }
            this.json = parsed;
        }

        @Override
        public String getOriginalJson() {
            return purchase.getOriginalJson();
        }

        @Override
        public String getSku() {
            return purchase.getSkus().get(0);
        }

        @Override
        public String getOrderId() {
            return json.optString(BillingManager.ORIGINAL_ORDERID, null);
        }

        @Override
        public int getQuantity() {
            // Gives 1 when the JSON has no quantity.
            return json.optInt("quantity", 1);
        }

        @Override
        public boolean isTestOrder() {
            return TextUtils.isEmpty(getOrderId());
        }
    }
}
