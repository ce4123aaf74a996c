package com.melteno.unityeventtracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.billing.UnityIap;
import com.raldefen.android.common.app.BaseApplication;
import com.zenbevio.melteno.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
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
        // The store's key, in the app's meta-data, signs the purchase the stand-in store reports.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("com.melteno.iab.key", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> before = firebaseEvents();
        UnityGame.onLevelStart(3);
        UnityGame.onLevelComplete(3);
        UnityIap.setup(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in store answers unpaid.
        UnityIap.purchase("coins_100");
        shadowOf(Looper.getMainLooper()).idle();
        String json = "{\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"orderId\":\"GPA.1\",\"purchaseState\":1}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        BillingClient.setNextPurchaseForTest(new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
        UnityIap.purchase("coins_100");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> after = firebaseEvents();
        assertEquals(List.of("level_started 3", "level_completed 3", "iap_started", "iap_failed", "iap_started", "iap_succeed"),
                after.subList(before.size(), after.size()));
    }
}
