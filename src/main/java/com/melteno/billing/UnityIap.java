/*
 * Holds a single instance that is both the static entry point and the callback handed to the
 * implementation. impl() creates the implementation on first use under a class lock, and every
 * static call other than getSkuDetails goes through it, so those calls throw IllegalStateException
 * when the implementation class cannot be loaded. Results flow back into the instance methods,
 * which first notify the game where a UnityMessenger call exists and then each added callback. The
 * last successful product query is cached for getSkuDetails.
 */
package com.melteno.billing;

import android.content.Context;
import android.util.Log;

import com.fenrezo.UnityMessenger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The facade the game calls for in-app purchases. It creates the Play implementation (by name, so
 * this API package does not depend on it), sets it up once with itself as the callback, sends each
 * result to the game through UnityMessenger and fans it out to the callbacks added with
 * addCallback.
 */
public class UnityIap implements UnityIapCallback {

    private static final String TAG = "UnityIap";
    /**
     * Instantiated through its no-argument constructor in impl().
     */
    private static final String IMPL_CLASS = "com.melteno.iap.googleplay.UnityIapImpl";
    private static final UnityIap sInstance = new UnityIap();

    /**
     * Copy-on-write, so a callback can add or remove callbacks while a result is being dispatched
     * without breaking the loop.
     */
    private final List<UnityIapCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private IUnityIap mImpl;
    /**
     * Empty until the first successful query; replaced whole on each success.
     */
    private IUnitySkuDetails[] mSkuDetails = new IUnitySkuDetails[0];

    public static UnityIap getInstance() {
        return sInstance;
    }

    public void addCallback(UnityIapCallback callback) {
        // Null and duplicate callbacks are ignored, so each registered callback hears a result
        // once.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(UnityIapCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Synchronized so concurrent first calls create one implementation; a failure is not cached,
     * so a later call tries again.
     */
    private static synchronized IUnityIap impl() {
        if (sInstance.mImpl == null) {
            try {
                sInstance.mImpl = (IUnityIap) Class.forName(IMPL_CLASS).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "no IAP implementation: " + e);
                throw new IllegalStateException(e);
            }
        }
        return sInstance.mImpl;
    }

    /**
     * Sets IAP up from the manifest's com.melteno.iab.* meta-data; the app calls it at launch.
     */
    public static void setup(Context context) {
        // sInstance, not the caller, receives the results so they can be fanned out below.
        impl().setup(context.getApplicationContext(), sInstance);
    }

    public static boolean isIapSetup() {
        return impl().isIapSetup();
    }

    public static boolean isSubsSetup() {
        return impl().isSubsSetup();
    }

    public static boolean isIapSupported() {
        return impl().isIapSupported();
    }

    public static boolean isSubsSupported() {
        return impl().isSubsSupported();
    }

    public static boolean isAdRemoved() {
        return impl().isAdRemoved();
    }

    public static String getSubsUrl() {
        return impl().getSubsUrl();
    }

    public static String getSubscriptions() {
        return impl().getSubscriptions();
    }

    public static void purchase(String sku) {
        impl().purchase(sku);
    }

    public static void purchase(String sku, String extra) {
        impl().purchase(sku, extra);
    }

    public static void setIsAck(String sku, boolean isAck) {
        impl().setIsAck(sku, isAck);
    }

    public static void subs(String sku) {
        impl().subs(sku);
    }

    public static void subs(String sku, String extra) {
        impl().subs(sku, extra);
    }

    public static void updateSubs(String oldSku, String sku) {
        impl().updateSubs(oldSku, sku);
    }

    public static void updateSubs(String oldSku, String sku, String extra) {
        impl().updateSubs(oldSku, sku, extra);
    }

    public static void querySkuDetails(String[] skuIdArray) {
        impl().querySkuDetails(skuIdArray);
    }

    /**
     * The products of the last successful query, as a JSON array of their original JSON.
     */
    public static String getSkuDetails() {
        JSONArray array = new JSONArray();
        for (IUnitySkuDetails details : sInstance.mSkuDetails) {
            try {
                // An entry whose JSON does not parse is logged and left out; the rest still
                // appear.
                array.put(new JSONObject(details.getOriginalJson()));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        return array.toString();
    }

    public static void restore() {
        impl().restore();
    }

    public static void testReset() {
        impl().testReset();
    }

    @Override
    public void onIapSetupDidFinish(boolean success) {
        // The game hears first, then the callbacks.
        UnityMessenger.onIabSetupFinished(success);
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapSetupDidFinish(success);
        }
    }

    @Override
    public void onIapPurchaseDidStart(String productId, IUnitySkuDetails details) {
        // Only the callbacks hear a purchase start; the game gets no message for it.
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapPurchaseDidStart(productId, details);
        }
    }

    @Override
    public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails skuDetails) {
        // The game receives the purchase's original JSON.
        UnityMessenger.onProductPurchaseSucceeded(purchase.getOriginalJson());
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapPurchaseDidFinish(purchase, skuDetails);
        }
    }

    @Override
    public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] details) {
        // Cached before notifying, so a callback calling getSkuDetails sees the new list.
        mSkuDetails = details;
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapQuerySkuDetailDidSucceed(details);
        }
    }

    @Override
    public void onIapQuerySkuDetailDidFail(String debug) {
        // A failure leaves the cached list from the last success untouched.
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapQuerySkuDetailDidFail(debug);
        }
    }

    @Override
    public void onIapSubscriptionDidUpdate(IUnityPurchase[] purchases) {
        JSONArray array = new JSONArray();
        // A null list reaches the game as an empty JSON array, while the callbacks get the null
        // itself.
        if (purchases != null) {
            for (IUnityPurchase purchase : purchases) {
                try {
                    array.put(new JSONObject(purchase.getOriginalJson()));
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        UnityMessenger.onSubscriptions(array);
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapSubscriptionDidUpdate(purchases);
        }
    }

    @Override
    public void onIapPurchaseDidFail(String productId, IUnitySkuDetails details, String debug, UnityBillingError error) {
        // The game gets the error's constant name, e.g. USER_CANCELED, or the debug text when no
        // error is given.
        UnityMessenger.onIapPurchaseFailure(productId, error != null ? error.name() : debug);
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapPurchaseDidFail(productId, details, debug, error);
        }
    }

    @Override
    public void onIapPurchaseDidRevoke(IUnityPurchase purchase) {
        // Revocations go to the callbacks only.
        for (UnityIapCallback callback : mCallbacks) {
            callback.onIapPurchaseDidRevoke(purchase);
        }
    }
}
