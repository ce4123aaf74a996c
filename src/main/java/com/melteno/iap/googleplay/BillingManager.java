/*
 * Wraps a Google Play BillingClient: it connects on demand, queries product details and owned
 * purchases, launches purchase flows, consumes and acknowledges purchases, and reports outcomes to
 * a BillingUpdatesListener. Each public operation packs its work into a Runnable for
 * executeServiceRequest, which runs it at once when connected or hands it to
 * startServiceConnection; the setup callback runs it along with any requests queued meanwhile.
 * Product details are kept twice: raw ProductDetails by id for building flow parameters, and
 * mapped BillingProduct lists per type. The in-app list is also written to a JSON file and
 * reloaded by the constructor. Purchases are kept only after a PURCHASED-state and signature check
 * in handlePurchase.
 */
package com.melteno.iap.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melteno.common.AppContext;
import com.melteno.common.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Field names inside a purchase's original JSON; isSubscriptions looks for the autoRenewing
     * key to classify a purchase whose product details are not cached.
     */
    public static final String ORIGINAL_SKU = "productId";
    public static final String ORIGINAL_PURCHASETIME = "purchaseTime";
    public static final String ORIGINAL_PURCHASETOKEN = "purchaseToken";
    public static final String ORIGINAL_AUTORENEWING = "autoRenewing";
    public static final String ORIGINAL_ORDERID = "orderId";

    /**
     * File name, resolved through FileUtil.getFilePath, of the cached JSON array of in-app product
     * details; initDB reads it and updateDB writes it.
     */
    private static final String kInAppSkuDetails = "InAppSkuDetails_V5";

    /**
     * Main-looper handler that runs reconnect attempts after their delay and posts the
     * purchase-history reply.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so cache writes from successive updateDB calls reach the file in the
     * order they were submitted.
     */
    private static final ExecutorService sCacheExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set to null by destroy; every queued Runnable checks it before touching the client, so
     * requests that run after teardown do nothing.
     */
    private BillingClient mBillingClient;
    /**
     * Connected is true only after a setup that returned OK. Connecting stops a second
     * startConnection while one is in flight.
     */
    private boolean mIsServiceConnected = false;
    private boolean mIsServiceConnecting = false;
    /**
     * Requests that arrive while a connection is being set up; they run and are cleared after an
     * OK setup, and are dropped on disconnect.
     */
    private final List<Runnable> mPending = new ArrayList<>();
    /**
     * Tokens whose consume call is still in flight. Created on first use so that a second
     * consumeAsync for the same token is skipped.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Result of the latest setup attempt, read by isBillingSupported; it stays null until the
     * first setup finishes.
     */
    private BillingResult mConnectionResult;

    /**
     * Set while the in-app or subscription purchase query is in flight. queryPurchases does
     * nothing while either is set.
     */
    private boolean mIsQueryInAppPurchases = false;
    private boolean mIsQuerySubsPurchases = false;
    /**
     * The plain flags mark a product query in flight. The Done flags mark that a query for that
     * type has succeeded; once set they stay set, so querySkuDetails stops asking for that type.
     */
    private boolean mIsQueryInAppSkuDetails = false;
    private boolean mIsQuerySubsSkuDetails = false;
    private boolean mIsQueryInAppSkuDetailsDone = false;
    private boolean mIsQuerySubsSkuDetailsDone = false;

    /**
     * Reconnect delay, doubled after each scheduled retry and capped at 15 minutes: 1 s, 2 s, 4 s
     * … 512 s, then 900 s, because 1024 s would pass the cap.
     */
    private long mReconnectMs = RECONNECT_TIMER_START_MS;
    private static final long RECONNECT_TIMER_START_MS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MS = 15 * 60 * 1000L;

    private final BillingUpdatesListener mBillingUpdatesListener;

    /**
     * Key handed to Security.verifyPurchase for each purchase signature check.
     */
    private final String mBase64EncodedPublicKey;
    /**
     * Verified purchases from the latest query of each type. Consuming a purchase also removes its
     * entry from the in-app list.
     */
    private final List<Purchase> mInAppPurchases = new ArrayList<>();
    private final List<Purchase> mSubsPurchases = new ArrayList<>();
    /**
     * Configured product ids, used for the detail queries and by isSubscriptions(String). A null
     * or empty list means that type is not queried.
     */
    private final List<String> mInAppSkuList;
    private final List<String> mSubsSkuList;

    /**
     * Mapped products per type. The in-app list starts with the disk cache, so lookups by id can
     * succeed before any query.
     */
    private final List<BillingProduct> mInAppSkuDetails = new ArrayList<>();
    private final List<BillingProduct> mSubsSkuDetails = new ArrayList<>();
    /**
     * Raw details keyed by product id, needed because launching a flow takes the ProductDetails
     * object and not the mapped product. It lives only in memory.
     */
    private final Map<String, ProductDetails> mRawProductDetails = new ConcurrentHashMap<>();

    /**
     * BillingUpdatesListener callback interface for notifying a client when a state has been changed
     */
    public interface BillingUpdatesListener extends PurchasesUpdatedListener {
        /**
         * Called after every setup attempt, whatever the response code.
         */
        void onBillingSetupFinished();

        void onAcknowledgePurchase(@NonNull Purchase purchase, @NonNull BillingResult billingResult);

        void onConsumePurchase(@NonNull Purchase purchase, @NonNull BillingResult billingResult);

        /**
         * Receives the combined product list once every configured type has been queried
         * successfully.
         */
        void onBillingProductsResponse(@NonNull BillingResult billingResult, @NonNull List<BillingProduct> billingProducts);

    }

    /**
     * Per-call callback for querySkuDetailsAsync. It is called on failure too, with whatever
     * products came back.
     */
    public interface BillingProductResponseListener {
        void onBillingProductsResponse(@NonNull BillingResult billingResult, @NonNull List<BillingProduct> billingProducts);
    }

    /**
     * @noinspection deprecation
     */
    public BillingManager(final Context context,
                          final BillingUpdatesListener updatesListener,
                          final String base64EncodedPublicKey,
                          final List<String> inAppSkuList,
                          final List<String> subsSkuList) {
        mBillingUpdatesListener = updatesListener;
        mBase64EncodedPublicKey = base64EncodedPublicKey;

        mInAppSkuList = inAppSkuList;
        mSubsSkuList = subsSkuList;

        // The cache is loaded before the client is built. No connection starts here; the first
        // request that goes through executeServiceRequest opens it.
        initDB();
        // This object is the client's purchases listener, and pending purchases are enabled for
        // one-time products.
        mBillingClient = BillingClient.newBuilder(context.getApplicationContext())
                .setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    private void initDB() {
        // A missing or empty file leaves the in-app list empty. Each element goes through
        // BillingProductMapper.fromJson, and elements with an empty product id are skipped. A JSON
        // error stops the loop but keeps the entries already added.
        final String content = FileUtil.readFile(FileUtil.getFilePath(AppContext.getContext(), kInAppSkuDetails));
        if (!TextUtils.isEmpty(content)) {
            try {
                final JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    final BillingProduct product = BillingProductMapper.fromJson(jsonObject);
                    if (!TextUtils.isEmpty(product.getProductId()))
                        mInAppSkuDetails.add(product);
                }
            } catch (JSONException e) {
            }
        }
    }

    private void updateDB() {
        // An empty list is never written, so an empty in-app result cannot wipe the file.
        if (mInAppSkuDetails.isEmpty())
            return;

        final JSONArray array = new JSONArray();
        // If any product's original JSON fails to parse, nothing is written at all.
        try {
            for (BillingProduct details : mInAppSkuDetails) {
                array.put(new JSONObject(details.getOriginalJson()));
            }
        } catch (JSONException e) {
            return;
        }
        final String filePath = FileUtil.getFilePath(AppContext.getContext(), kInAppSkuDetails);
        // The string is built on the calling thread, so the background write gets a fixed snapshot
        // rather than the live list.
        final String json = array.toString();
        sCacheExecutor.execute(() -> FileUtil.writeFile(filePath, json));
    }

    public void destroy() {
        // The connection is ended and the reference cleared only when the client reports ready;
        // otherwise the client is kept.
        if (null != mBillingClient && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public boolean isBillingSupported() {
        // Before the first setup finishes the answer is true. Only BILLING_UNAVAILABLE and
        // FEATURE_NOT_SUPPORTED from the last setup count as unsupported.
        if (mConnectionResult != null && (mConnectionResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || mConnectionResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(TAG, "getResponseCode:" + mConnectionResult.getResponseCode());
            }
            return false;
        }
        return true;
    }

    public void querySkuDetailsAsync(@BillingClient.ProductType final String productType, final List<String> skuList, final BillingProductResponseListener listener) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(TAG, "querySkuDetailsAsync...");
        }
        // The request is built inside the Runnable so it runs only once connected. Each id becomes
        // one Product of the given type.
        Runnable queryRequest = () -> {
            if (null == mBillingClient) return;

            final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String sku : skuList) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build());
            }

            final QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsResult) -> {
                        final List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                        // Raw details are cached before the response code is checked, so any
                        // details returned become launchable.
                        cacheRawProductDetails(productDetailsList);
                        final List<BillingProduct> billingProducts = mapProducts(productDetailsList);
                        // Only an OK result replaces the stored lists. Any type other than INAPP
                        // is treated as subscriptions. The listener gets the result and products
                        // either way.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (BillingClient.ProductType.INAPP.equals(productType)) {
                                handleInAppSkuDetails(billingProducts);
                            } else {
                                handleSubsSkuDetails(billingProducts);
                            }
                        }
                        if (listener != null) {
                            listener.onBillingProductsResponse(billingResult, billingProducts);
                        }
                    });
        };
        executeServiceRequest(queryRequest);
    }

    @SuppressWarnings("deprecation")
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(TAG, "queryPurchaseHistoryAsync...");
        }
        // Play is never contacted: a non-null listener gets FEATURE_NOT_SUPPORTED and an empty
        // list, posted to the main thread so it arrives later like a real reply. A null listener
        // gets nothing.
        if (listener != null) {
            final BillingResult result = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                    .setDebugMessage("queryPurchaseHistoryAsync is not supported by Billing 8.0.0")
                    .build();
            sHandler.post(() -> listener.onPurchaseHistoryResponse(result, Collections.emptyList()));
        }
    }

    public void consumeAsync(final Purchase purchase) {
        // Only PURCHASED purchases are consumed; pending ones return here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "consumeAsync PurchaseState != PURCHASED:" + purchase.getSkus().get(0));
            }
            return;
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(TAG, "consumeAsync...:" + purchase.getSkus().get(0));
        }

        // A token already in the set means a consume is in flight, so no second request is sent.
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            }
            return;
        }
        mTokensToBeConsumed.add(purchase.getPurchaseToken());

        // Whatever the result, the token is released, the first in-app purchase whose first sku
        // matches is removed from the cache, and the listener receives the original purchase with
        // the result.
        ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {
            mTokensToBeConsumed.remove(purchaseToken);

            final int index = indexOfPurchase(purchase.getSkus().get(0));
            if (-1 != index) {
                mInAppPurchases.remove(index);
            }
            mBillingUpdatesListener.onConsumePurchase(purchase, billingResult);
        };

        Runnable consumeRequest = () -> {
            if (null == mBillingClient) return;

            final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
        };
        executeServiceRequest(consumeRequest);
    }

    public void ackAsync(final Purchase purchase) {
        // Non-PURCHASED and already acknowledged purchases are skipped. Otherwise the request runs
        // once connected and its result is sent to onAcknowledgePurchase with the original
        // purchase.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "ackAsync PurchaseState != PURCHASED:" + purchase.getSkus().get(0));
            }
            return;
        }
        if (purchase.isAcknowledged()) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(TAG, "ackAsync isAcknowledged already:" + purchase.getSkus().get(0));
            }
            return;
        }

        Runnable ackRequest = () -> {
            if (null == mBillingClient) return;
            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener -> mBillingUpdatesListener.onAcknowledgePurchase(purchase, acknowledgePurchaseResponseListener));
        };
        executeServiceRequest(ackRequest);
    }

    public void launchBillingFlow(final Activity activity, final String sku) {
        // A plain purchase with no subscription replacement.
        launchBillingFlow(activity, sku, null);
    }

    public void launchBillingFlow(final Activity activity, final String sku, final String oldSkuId) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "launchBillingFlow:" + sku);
        }
        // The product is looked up when the Runnable runs, against whatever the lists hold at that
        // moment.
        final Runnable billingFlow = () -> {
            if (null == mBillingClient) return;
            final BillingProduct billingProduct = getSkuDetails(sku);
            if (null == billingProduct) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.e(TAG, "no BillingProduct: " + sku);
                }
                // Failures go through onPurchasesUpdated with ITEM_UNAVAILABLE and a null list, so
                // the listener sees them as a failed purchase.
                onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).setDebugMessage("no BillingProduct: " + sku).build(), null);
                return;
            }
            //region BillingFlowParams
            final BillingFlowParams.ProductDetailsParams productDetailsParams = buildProductDetailsParams(billingProduct);
            // A mapped product may come only from the disk cache, while raw ProductDetails exist
            // only after a query that returned it in this process; without them no flow can be
            // built.
            if (null == productDetailsParams) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.e(TAG, "no ProductDetails: " + sku);
                }
                onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).setDebugMessage("no ProductDetails: " + sku).build(), null);
                return;
            }
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(TAG, "launchBillingFlow: " + billingProduct);
            }
            final BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParams));
            // If the old sku has a cached purchase with a token, the flow becomes a subscription
            // replacement in DEFERRED mode. If not, it goes ahead as a new purchase.
            if (oldSkuId != null) {
                final Purchase purchase = getPurchase(oldSkuId);
                if (purchase != null && !TextUtils.isEmpty(purchase.getPurchaseToken())) {
                    paramsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(purchase.getPurchaseToken())
                            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED)
                            .build());
                }
            }
            final BillingFlowParams billingFlowParams = paramsBuilder.build();
            //endregion
            mBillingClient.launchBillingFlow(activity, billingFlowParams);
        };
        executeServiceRequest(billingFlow);
    }

    /**
     * On OK, each purchase passes through handlePurchase into a new list, so pending or badly
     * signed ones are dropped, and a null list becomes empty. Any other code forwards the list
     * unfiltered, possibly null. These purchases are not added to the cached lists.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult, final List<Purchase> list) {
        if (AppContext.getInstance().isEnableLog()) {
            Log.d(TAG, "onPurchasesUpdated:" + billingResult.getResponseCode());
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            final List<Purchase> purchases = new ArrayList<>();
            if (list != null) {
                for (Purchase purchase : list) {
                    if (AppContext.getInstance().isEnableLog()) {
                        Log.d(TAG, "onPurchasesUpdated:" + purchase.getSkus().get(0));
                    }
                    handlePurchase(purchase, purchases);
                }
            }
            mBillingUpdatesListener.onPurchasesUpdated(billingResult, purchases);
        } else {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "onPurchasesUpdated() got resultCode: " + billingResult.getResponseCode());
            }
            mBillingUpdatesListener.onPurchasesUpdated(billingResult, list);
        }
    }

    /**
     * start connection to billing service
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // While a setup is in flight, a non-null callback is queued for it. With a null client the
        // call returns without running or queuing anything.
        if (mIsServiceConnecting) {
            if (executeOnSuccess != null) {
                mPending.add(executeOnSuccess);
            }
            return;
        }

        if (null == mBillingClient) return;

        mIsServiceConnecting = true;
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(TAG, "startServiceConnection...");
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.d(TAG, "Setup finished. Response: " + billingResult);
                }
                // The connected flag is set before the callbacks run, so the product queries and
                // queued requests start at once instead of queuing again.
                mIsServiceConnecting = false;
                mConnectionResult = billingResult;
                mIsServiceConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                mBillingUpdatesListener.onBillingSetupFinished();
                // On OK the order is: product queries, then the request that started this
                // connection, then the queued ones in arrival order. After a failed setup, queued
                // requests stay in mPending until a later setup succeeds.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    for (Runnable runnable : mPending) {
                        runnable.run();
                    }
                    mPending.clear();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (AppContext.getInstance().isEnableLog()) {
                    Log.i(TAG, "onBillingServiceDisconnected.");
                }
                // Requests queued before the disconnect are dropped, not replayed, so the product
                // queries among them are no longer in flight. Each reconnect waits longer, per
                // retryBillingServiceConnection.
                mPending.clear();
                // Only the in-flight product flags are reset, so the next connection asks again
                // for types not yet loaded; types already loaded stay loaded.
                mIsQueryInAppSkuDetails = false;
                mIsQuerySubsSkuDetails = false;
                mIsServiceConnected = false;
                mIsServiceConnecting = false;
                retryBillingServiceConnection();
            }
        });
    }

    private void retryBillingServiceConnection() {
        // The retry uses the current delay and the next delay is doubled, so the first retry waits
        // 1000 ms and the second 2000 ms.
        sHandler.postDelayed(() -> startServiceConnection(null), mReconnectMs);
        mReconnectMs = Math.min(mReconnectMs * 2, RECONNECT_TIMER_MAX_TIME_MS);
    }

    /**
     * Runs the request right away when connected, otherwise once the connection is set up.
     */
    private void executeServiceRequest(Runnable runnable) {
        // When disconnected, the request either starts a connection that carries it or, if a setup
        // is already in flight, joins the queue.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect.
            startServiceConnection(runnable);
        }
    }

    public boolean isSubscriptionSupported() {
        // The live client is asked on every call; a destroyed client counts as unsupported.
        if (mBillingClient == null) {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "areSubscriptionsSupported: null == mBillingClient");
            }
            return false;
        }
        @BillingClient.BillingResponseCode final int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();

        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public boolean isSubscriptions(final String skuId) {
        // Decided by the configured subscription ids only, not by any purchase.
        if (mSubsSkuList != null) {
            return mSubsSkuList.contains(skuId);
        }
        return false;
    }

    public boolean isSubscriptions(final Purchase purchase) {
        if (purchase == null)
            return false;
        // The type of cached product details wins. Without them, the presence of the autoRenewing
        // key in the purchase JSON decides.
        final BillingProduct billingProduct = getSkuDetails(purchase.getSkus().get(0));
        if (null != billingProduct)
            return BillingClient.ProductType.SUBS.equals(billingProduct.getProductType());

        final String originalJson = purchase.getOriginalJson();
        if (originalJson != null) {
            return originalJson.contains(ORIGINAL_AUTORENEWING);
        }
        return false;
    }

    public Purchase[] getSubscriptions() {
        // A snapshot from the last successful subscription query.
        return mSubsPurchases.toArray(new Purchase[mSubsPurchases.size()]);
    }

    public void queryPurchases() {
        // The whole call is skipped while either query is in flight. Each callback clears its flag
        // whatever the result. The cached list is replaced only on OK while the client still
        // exists, and the listener receives that cached list itself.
        if (mIsQueryInAppPurchases || mIsQuerySubsPurchases) {
            return;
        }
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(TAG, "queryPurchases...");
        }
        Runnable queryToExecute = () -> {
            if (null == mBillingClient) return;

            if (!mIsQueryInAppPurchases) {
                mIsQueryInAppPurchases = true;
                final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams,
                        (billingResult, purchasesList) -> {
                            mIsQueryInAppPurchases = false;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && mBillingClient != null) {
                                mInAppPurchases.clear();
                                for (Purchase purchase : purchasesList) {
                                    handlePurchase(purchase, mInAppPurchases);
                                }
                                mBillingUpdatesListener.onPurchasesUpdated(billingResult, mInAppPurchases);
                            }
                        });
            }

            if (!mIsQuerySubsPurchases) {
                mIsQuerySubsPurchases = true;
                final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams,
                        (billingResult, purchasesList) -> {
                            mIsQuerySubsPurchases = false;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && mBillingClient != null) {
                                mSubsPurchases.clear();
                                for (Purchase purchase : purchasesList) {
                                    handlePurchase(purchase, mSubsPurchases);
                                }
                                mBillingUpdatesListener.onPurchasesUpdated(billingResult, mSubsPurchases);
                            }
                        });
            }
        };

        executeServiceRequest(queryToExecute);
    }

    public List<BillingProduct> getSkuDetails() {
        // Empty until each type with configured ids has succeeded once; a type with no ids does
        // not hold it back. For example, with in-app ids set and no subscription ids, the in-app
        // products are returned once their query succeeds.
        List<BillingProduct> ret = new ArrayList<>();
        if (mInAppSkuList != null && !mInAppSkuList.isEmpty()) {
            if (!mIsQueryInAppSkuDetailsDone)
                return ret;
        }
        if (mSubsSkuList != null && !mSubsSkuList.isEmpty()) {
            if (!mIsQuerySubsSkuDetailsDone)
                return ret;
        }
        ret.addAll(mInAppSkuDetails);
        ret.addAll(mSubsSkuDetails);
        return ret;
    }

    public void querySkuDetails() {
        if (AppContext.getInstance().isEnableLog()) {
            Log.i(TAG, "querySkuDetails...");
        }
        // A type is queried only when it has ids and is neither in flight nor done. A failure
        // clears only the in-flight flag, so a later call retries that type.
        if (mInAppSkuList != null && !mInAppSkuList.isEmpty() && !mIsQueryInAppSkuDetails && !mIsQueryInAppSkuDetailsDone) {
            mIsQueryInAppSkuDetails = true;
            querySkuDetailsAsync(BillingClient.ProductType.INAPP, mInAppSkuList, (billingResult, skuDetailsList) -> {
                mIsQueryInAppSkuDetails = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsQueryInAppSkuDetailsDone = true;
                    // The second type to finish sends the notification. For example, if both are
                    // configured and in-app succeeds first, nothing is sent; when subscriptions
                    // then succeed, the combined list is sent.
                    if (mSubsSkuList == null || mSubsSkuList.isEmpty() || mIsQuerySubsSkuDetailsDone) {
                        mBillingUpdatesListener.onBillingProductsResponse(billingResult, getSkuDetails());
                    }
                }
            });
        }
        if (mSubsSkuList != null && !mSubsSkuList.isEmpty() && !mIsQuerySubsSkuDetails && !mIsQuerySubsSkuDetailsDone) {
            mIsQuerySubsSkuDetails = true;
            querySkuDetailsAsync(BillingClient.ProductType.SUBS, mSubsSkuList, (billingResult, skuDetailsList) -> {
                mIsQuerySubsSkuDetails = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsQuerySubsSkuDetailsDone = true;
                    if (mInAppSkuList == null || mInAppSkuList.isEmpty() || mIsQueryInAppSkuDetailsDone) {
                        mBillingUpdatesListener.onBillingProductsResponse(billingResult, getSkuDetails());
                    }
                }
            });
        }
    }

    /**
     * Handle a purchase.
     *
     * @param purchase The purchase to handle.
     */
    private void handlePurchase(final Purchase purchase, final List<Purchase> purchases) {
        // Only PURCHASED purchases with a valid signature are appended. Pending ones and those
        // with a bad signature are dropped without reaching the caller's list.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            purchases.add(purchase);
        } else {
            if (AppContext.getInstance().isEnableLog()) {
                Log.e(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            }
        }
    }

    public int indexOfPurchase(final String skuId) {
        // Matches the first sku of each purchase only; returns -1 when none matches.
        for (int i = 0; i < mInAppPurchases.size(); i++) {
            if (mInAppPurchases.get(i).getSkus().get(0).equals(skuId))
                return i;
        }
        return -1;
    }

    public int indexOfSubs(final String skuId) {
        for (int i = 0; i < mSubsPurchases.size(); i++) {
            if (mSubsPurchases.get(i).getSkus().get(0).equals(skuId))
                return i;
        }
        return -1;
    }

    public Purchase getPurchase(final String skuId) {
        // In-app purchases are searched before subscriptions, and the first match by first sku
        // wins.
        for (Purchase purchase : mInAppPurchases) {
            if (purchase.getSkus().get(0).equals(skuId))
                return purchase;
        }
        for (Purchase purchase : mSubsPurchases) {
            if (purchase.getSkus().get(0).equals(skuId))
                return purchase;
        }
        return null;
    }

    public BillingProduct getSkuDetails(final String skuId) {
        // In-app details, including those loaded from disk, are searched before subscription
        // details.
        for (BillingProduct product : mInAppSkuDetails) {
            if (product.getProductId().equals(skuId))
                return product;
        }
        for (BillingProduct product : mSubsSkuDetails) {
            if (product.getProductId().equals(skuId))
                return product;
        }
        return null;
    }

    public boolean hasProductDetails(final String skuId) {
        // True only for ids that a live query returned in this process, because raw details are
        // not persisted.
        return mRawProductDetails.containsKey(skuId);
    }

    private void handleInAppSkuDetails(@NonNull final List<BillingProduct> billingProducts) {
        // An empty result leaves the cache alone. The list is replaced and written to disk only
        // when the size differs or any product's JSON differs from the cached entry with the same
        // id. For example, three cached products and three identical ones returned mean no write.
        if (billingProducts.isEmpty())
            return;

        boolean bdiff = true;
        if (billingProducts.size() == mInAppSkuDetails.size()) {
            bdiff = false;
            for (BillingProduct product : billingProducts) {
                final BillingProduct skuDetails = getSkuDetails(product.getProductId());
                if (null == skuDetails || !TextUtils.equals(product.getOriginalJson(), skuDetails.getOriginalJson())) {
                    bdiff = true;
                    break;
                }
            }
        }

        if (bdiff) {
            mInAppSkuDetails.clear();
            mInAppSkuDetails.addAll(billingProducts);
            updateDB();
        }
    }

    private void handleSubsSkuDetails(@NonNull final List<BillingProduct> billingProducts) {
        // Subscription details are always replaced and never written to disk.
        mSubsSkuDetails.clear();
        mSubsSkuDetails.addAll(billingProducts);
    }

    private BillingFlowParams.ProductDetailsParams buildProductDetailsParams(final BillingProduct product) {
        // Null when no raw details are cached for the id. The offer token is attached only when it
        // is non-empty.
        final ProductDetails productDetails = mRawProductDetails.get(product.getProductId());
        if (productDetails == null) {
            return null;
        }

        final BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        if (!TextUtils.isEmpty(product.getOfferToken())) {
            paramsBuilder.setOfferToken(product.getOfferToken());
        }

        return paramsBuilder.build();
    }

    private List<BillingProduct> mapProducts(final List<ProductDetails> productDetailsList) {
        final List<BillingProduct> billingProducts = new ArrayList<>();
        // A null list gives an empty result, and null entries are skipped.
        if (productDetailsList == null) {
            return billingProducts;
        }

        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails == null) {
                continue;
            }
            billingProducts.add(BillingProductMapper.fromProductDetails(productDetails));
        }
        return billingProducts;
    }

    private void cacheRawProductDetails(final List<ProductDetails> productDetailsList) {
        if (productDetailsList == null) {
            return;
        }

        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails != null) {
                // A later query for the same id overwrites the earlier entry.
                mRawProductDetails.put(productDetails.getProductId(), productDetails);
            }
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(final String signedData, final String signature) {
        // An IOException counts as an invalid signature, so handlePurchase drops the purchase.
        try {
            return Security.verifyPurchase(mBase64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }
}
