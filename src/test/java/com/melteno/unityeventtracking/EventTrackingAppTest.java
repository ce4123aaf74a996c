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
import com.raldefen.android.common.app.BaseApplication;
import com.zenbevio.melteno.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = EventTrackingAppTest.App.class)
public class EventTrackingAppTest {

    /** The game's Application as the app sets it up. */
    public static class App extends BaseApplication {
        @Override
        public void onCreate() {
            setData(UnityPlayerActivity.class.getName(), false, "1.0.0", 1);
            super.onCreate();
        }

        @Override
        protected void initAttributionSdk() {
        }
    }

    private static List<String> firebaseEvents() {
        List<String> names = new ArrayList<>();
        for (Bundle b : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
            String name = b.getString("event_name");
            if (!name.startsWith("sdk_init")) names.add(b.containsKey("level") ? name + " " + b.get("level") : name);
        }
        return names;
    }

    @Test
    public void levelsAndPurchasesReachFirebase() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> before = firebaseEvents();
        UnityGame.onLevelStart(3);
        UnityGame.onLevelComplete(3);
        // What the billing layer reports to UnityIap for a failed, then a delivered purchase.
        IUnitySkuDetails coins = new IUnitySkuDetails() {
            public String getOriginalJson() { return "{\"productId\":\"coins_100\"}"; }
            public String getSku() { return "coins_100"; }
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
        UnityIap.getInstance().onIapPurchaseDidFinish(DDIap.getInstance().toUnityPurchase(
                new Purchase("{\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"orderId\":\"GPA.1\"}", "")), coins);
        List<String> after = firebaseEvents();
        assertEquals(List.of("level_started 3", "level_completed 3", "iap_started", "iap_failed", "iap_started", "iap_succeed"),
                after.subList(before.size(), after.size()));
    }
}
