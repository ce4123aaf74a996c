/*
 * Checks the Firebase side of the app under Robolectric. It covers the messaging token reaching
 * Adjust and AppsFlyer, tracked events gaining revenue, crash reports reaching Crashlytics, ad
 * revenue accumulating into total and split events, and a push message showing a notification.
 * events filters the analytics log by event_name. Adjust's requests go to the local AdjustServer,
 * started once for the class, so a test can wait for a request containing a given value.
 */
package com.melteno.analytics.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.cocos2d.melteno.template.MyFirebaseMessagingService;
import com.cocos2d.melteno.template.UnityFirebase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.unityeventtracking.DGEventTracking;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.zenbevio.melteno.AdjustServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseImplTest {
    /**
     * Collects every logged Bundle with that event_name, in log order. Tests compare counts before
     * and after a call, since this helper clears nothing.
     */
    private static List<Bundle> events(String name) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle b : FirebaseAnalytics.getInstance(null).getLoggedEvents()) {
            if (name.equals(b.getString("event_name"))) found.add(b);
        }
        return found;
    }

    /** Adjust, started by the app, sends to a local server in its place. */
    @BeforeClass
    public static void startAdjustServer() throws Exception {
        AdjustServer.start();
    }

    @Test
    public void messagingTokenComesAfterTheStartAndReachesAdjustAndAppsFlyer() throws Exception {
        // The token's task completes on the main thread once the app's start is over, as on a device.
        assertNull(AppsFlyerLib.getInstance().getUninstallTokenForTest());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The sdk_info request that carries the token must also say source=push. AppsFlyer
        // receives the same token as its uninstall token.
        assertTrue(AdjustServer.anyHas(AdjustServer.waitFor("/sdk_info", token), "push_token=" + token, "source=push"));
        assertEquals(token, AppsFlyerLib.getInstance().getUninstallTokenForTest());
    }

    @Test
    public void routedEventsGetRevenueAndCrashReportsReachFirebase() throws Exception {
        // Idling runs the logging work that was posted. Level 2 arrives as a long, and only the
        // newest level_started Bundle is checked.
        DGEventTracking.shared().trackGameLevelStarted(new JSONObject().put("level", 2));
        shadowOf(Looper.getMainLooper()).idle();
        List<Bundle> started = events("level_started");
        Bundle event = started.get(started.size() - 1);
        assertEquals(2L, event.getLong("level"));
        assertTrue("BaseApplication's listener adds revenue", event.containsKey("revenue"));

        RuntimeException error = new RuntimeException("boom");
        // Both the custom key and the exception are checked on the Crashlytics instance, which
        // shows that AppContext forwards each of them.
        AppContext.setExceptionCustomKey("sdk_version", "1.2");
        AppContext.recordException(error);
        assertEquals("1.2", FirebaseCrashlytics.getInstance().getCustomKeys().get("sdk_version"));
        assertTrue(FirebaseCrashlytics.getInstance().getRecordedExceptions().contains(error));
    }

    @Test
    public void adImpressionsAccumulateAndSplitRevenue() {
        int total = events("Total_Ads_Revenue_001").size();
        int split = events("Total_Ads_Revenue_001split002").size();
        // eCPM 6 = 0.006 per impression: the first is stored, the second makes 0.012 and is sent.
        UnityFirebase.logAdImpressionEvent(6, "USD", "admob", "inter", "p1", "max", null);
        assertEquals(total, events("Total_Ads_Revenue_001").size());
        UnityFirebase.logAdImpressionEvent(6, "USD", "admob", "inter", "p1", "max", null);
        assertEquals(total + 1, events("Total_Ads_Revenue_001").size());
        // The default of -1 would show if the key were missing. Reading 0 means the sent amount
        // was cleared from the store, not kept.
        assertEquals(0f, UserPrefs.getFloatForKey("Total_Revenue", -1f), 0f);
        // The split store holds 0.012 (sent as a remainder >= 0.01); 0.025 more gives one 0.02 step and 0.005 kept.
        assertEquals(split + 1, events("Total_Ads_Revenue_001split002").size());
        UnityFirebase.logAdRevenuesSplitEvent(25, "USD");
        List<Bundle> splits = events("Total_Ads_Revenue_001split002");
        assertEquals(split + 2, splits.size());
        // The newest split event carries 0.02 as a double, and the split store keeps 0.005, both
        // to within 1e-9.
        assertEquals(0.02, splits.get(splits.size() - 1).getDouble("value"), 1e-9);
        assertEquals(0.005, UserPrefs.getDoubleForKey("Total_Ads_Revenue_001split002", 0), 1e-9);
        // eCPM 5 twice reaches 0.01 as well: the second is sent.
        UnityFirebase.logAdImpressionEvent(5, "USD", "admob", "inter", "p1", "max", null);
        UnityFirebase.logAdImpressionEvent(5, "USD", "admob", "inter", "p1", "max", null);
        // total + 2 counts both sends in this test: the second eCPM-6 impression and the second
        // eCPM-5 impression.
        assertEquals(total + 2, events("Total_Ads_Revenue_001").size());
    }

    @Test
    public void pushMessageShowsNotificationOnDefaultChannel() {
        // Title and body use the gcm.notification. keys of a notification payload, and no channel
        // is named.
        Bundle data = new Bundle();
        data.putString("gcm.notification.title", "Gift");
        data.putString("gcm.notification.body", "Come back");
        // The service is created through Robolectric so that its onCreate runs before the message
        // is handed over.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("default_channel", n.getChannelId());
        assertEquals("Come back", shadowOf(n).getContentText());
    }
}
