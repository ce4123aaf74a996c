/*
 * Runs the billing flow from a UnityPlayerActivity launch: setup, a product query, a cancelled
 * purchase, a purchase with a bad signature, an unknown product and a restore. Results are checked
 * at three points: the messages sent to Unity, a registered UnityIapCallback, and the Firebase
 * events with the progress dialog. unity() joins the messages sent for one method, and idle() runs
 * the main looper's pending tasks. Each purchase or restore is followed by idle() before its
 * results are read.
 */
package com.melteno.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.billing.IUnityPurchase;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnityIapCallback;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityIapTest {

    /**
     * Each matching message ends with a newline, so assertions compare exact text; for example,
     * one setup message gives "true\n".
     */
    private static String unity(String method) {
        StringBuilder sb = new StringBuilder();
        for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
            if (m.method.equals(method)) sb.append(m.message).append('\n');
        }
        return sb.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchasesAreUnpaidOrRejectedAndReleaseTheLock() {
        UnityPlayer.clearMessages();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, true, UnityPlayerActivity.class.getName()));
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The app set billing up at launch; it connects as the game comes up and tells the game.
        idle();
        // Exactly one setup message, with the value true, was sent to Unity.
        assertEquals("true\n", unity("onIabSetupFinished"));
        assertTrue(UnityIap.isIapSetup() && UnityIap.isIapSupported());
        List<String> seen = new ArrayList<>();
        UnityIap.getInstance().addCallback(new UnityIapCallback() {
            public void onIapPurchaseDidStart(String sku, IUnitySkuDetails details) { seen.add("start " + sku + " " + (details != null ? details.getPriceAmountMicros() : "-")); }
            public void onIapPurchaseDidFinish(IUnityPurchase purchase, IUnitySkuDetails details) { seen.add("finish " + purchase.getSku()); }
            public void onIapPurchaseDidFail(String sku, IUnitySkuDetails details, String debug, UnityBillingError error) { seen.add("fail " + sku + " " + error); }
            public void onIapQuerySkuDetailDidSucceed(IUnitySkuDetails[] details) { seen.add("products " + details.length); }
            public void onIapPurchaseDidRevoke(IUnityPurchase purchase) { }
        });

        // seen may already hold callbacks from setup, so it is emptied before each step that
        // counts its entries.
        seen.clear();
        UnityIap.querySkuDetails(new String[]{"coins_100"});
        // The check comes without idle(), so the callback fires within querySkuDetails. It reports
        // 4 details even though only coins_100 is asked for, and coins_500 is among them.
        assertEquals("[products 4]", seen.toString());
        assertTrue(UnityIap.getSkuDetails().contains("\"productId\":\"coins_500\""));

        // The stand-in store answers unpaid; the lock is released, so the next purchase starts.
        seen.clear();
        UnityIap.purchase("coins_100");
        idle();
        // The cancelled result reaches Unity as JSON carrying the SKU and the error name.
        assertEquals("{\"sku\":\"coins_100\",\"error\":\"USER_CANCELED\"}\n", unity("onIapPurchaseFailure"));
        // A purchase the store reports with a signature the app's key does not verify is rejected.
        BillingClient.setNextPurchaseForTest(purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"orderId\":\"GPA.1\"}", "c2lnbmF0dXJl"));
        UnityIap.purchase("remove_ads");
        idle();
        // Four entries in order: start coins_100, fail coins_100, start remove_ads, fail
        // remove_ads. That is why the failures sit at indexes 1 and 3.
        assertEquals(4, seen.size());
        assertEquals("fail coins_100 USER_CANCELED", seen.get(1));
        assertEquals("fail remove_ads VERIFY_FAILED", seen.get(3));
        assertEquals(0, unity("productPurchaseSucceeded").length());
        // The app's billing listener tracks each attempt (event tracking, to Firebase).
        StringBuilder tracked = new StringBuilder();
        for (Bundle event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) tracked.append(event.getString("event_name")).append(' ');
        // The pattern needs started, failed, started, failed in this order, and it allows other
        // events in between.
        assertTrue(tracked.toString(), tracked.toString().matches(".*iap_started .*iap_failed .*iap_started .*iap_failed .*"));
        Dialog indicator = ShadowDialog.getLatestDialog();
        // A dialog was shown during the purchases and is no longer showing once both have failed.
        assertTrue(indicator != null && !indicator.isShowing());
        // A product the store has no details for fails at launch instead of hanging.
        seen.clear();
        UnityIap.purchase("gems_999");
        idle();
        // "-" is printed because the callback got null details for the unknown product; start and
        // failure both still arrive.
        assertEquals("[start gems_999 -, fail gems_999 ITEM_UNAVAILABLE]", seen.toString());

        UnityPlayer.clearMessages();
        UnityIap.restore();
        idle();
        // With nothing owned, restore sends an empty subscription list to Unity, and the
        // ad-removal state stays off.
        assertTrue(unity("onSubscriptions").startsWith("[]"));
        assertEquals("[]", UnityIap.getSubscriptions());
        assertFalse(UnityIap.isAdRemoved());
    }

    /**
     * Wraps Purchase's checked JSONException so the helper can be called inline.
     */
    private static Purchase purchase(String json, String signature) {
        try {
            return new Purchase(json, signature);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
