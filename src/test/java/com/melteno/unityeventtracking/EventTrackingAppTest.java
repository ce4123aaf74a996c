/*
 * Robolectric tests that start the Unity launcher activity, drive the game facades (UnityGame
 * level calls and UnityIap purchase callbacks) and read back the bundles FirebaseAnalytics
 * recorded. The logged-event list is shared by every test in the run. One test therefore reads
 * only its last entry, and the other reads only the entries added after a saved count.
 * trackedSince trims that tail to level_ and iap_ names and collapses back-to-back repeats, so
 * events left by earlier app instances don't skew the comparison.
 */
package com.melteno.unityeventtracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.billing.IUnitySkuDetails;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.billing.UnitySkuType;
import com.melteno.iap.googleplay.DDIap;
import com.zenbevio.melteno.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingAppTest {

    private static List<Bundle> logged() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
    }

    /** The level and purchase events logged from index from on. */
    private static List<String> trackedSince(int from) {
        List<String> names = new ArrayList<>();
        // from must not exceed the current number of logged events, or subList throws; events
        // logged before from are skipped entirely.
        for (Bundle b : logged().subList(from, logged().size())) {
            String name = b.getString("event_name");
            // A bundle with a level parameter gets it appended: event level_started with level 3
            // becomes "level_started 3", the form the expected list in
            // levelsAndPurchasesReachFirebase uses.
            String entry = b.containsKey("level") ? name + " " + b.get("level") : name;
            // Each earlier test's app instance left its listeners on the static facades: one entry a call.
            if ((name.startsWith("level_") || name.startsWith("iap_")) && (names.isEmpty() || !names.get(names.size() - 1).equals(entry))) names.add(entry);
        }
        return names;
    }

    @Test
    public void superPropertyReachesTheNextFirebaseEvent() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        DGEventTracking.shared().setSuperProperty(new JSONObject().put("season", "s2"));
        UnityGame.onLevelStart(5);
        // The newest bundle must be the level start itself, so the super property has to be merged
        // into the very next event, not into a later one.
        Bundle last = logged().get(logged().size() - 1);
        assertEquals("level_started", last.getString("event_name"));
        assertEquals("s2", last.getString("season"));
    }

    @Test
    public void levelsAndPurchasesReachFirebase() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Runs the tasks posted to the main looper during startup, so they log before the count is
        // taken rather than inside the compared window.
        shadowOf(Looper.getMainLooper()).idle();
        // The app (GlobalApplication over BaseApplication) has started event tracking with its Firebase listener.
        int before = logged().size();
        UnityGame.onLevelStart(3);
        UnityGame.onLevelComplete(3);
        // What the billing layer reports to UnityIap for a failed, then a delivered purchase.
        IUnitySkuDetails coins = new IUnitySkuDetails() {
            public String getOriginalJson() { return "{\"productId\":\"coins_100\"}"; }
            public String getSku() { return "coins_100"; }
            // The first enum constant, whatever it is; the assertion looks only at event names,
            // not at the SKU type or the billing error.
            public UnitySkuType getSkuType() { return UnitySkuType.values()[0]; }
            public String getPrice() { return "$0.99"; }
            public String getTitle() { return "Coins"; }
            public String getDescription() { return "100 coins"; }
            public String getIconUrl() { return ""; }
            public long getPriceAmountMicros() { return 990000; }
            public String getPriceCurrencyCode() { return "USD"; }
        };
        UnityIap.getInstance().onIapPurchaseDidStart("coins_100", coins);
        UnityIap.getInstance().onIapPurchaseDidFail("coins_100", coins, "canceled", UnityBillingError.values()[0]);
        UnityIap.getInstance().onIapPurchaseDidStart("coins_100", coins);
        // The purchase JSON becomes a billing Purchase with an empty signature, and DDIap converts
        // it into the form UnityIap receives on a finished purchase.
        UnityIap.getInstance().onIapPurchaseDidFinish(DDIap.getInstance().toUnityPurchase(
                new Purchase("{\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"orderId\":\"GPA.1\"}", "")), coins);
        assertEquals(List.of("level_started 3", "level_completed 3", "iap_started", "iap_failed", "iap_started", "iap_succeed"),
                trackedSince(before));
    }
}
