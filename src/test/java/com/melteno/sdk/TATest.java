/*
 * Tests the TA facade over ThinkingData: event tracking with merged properties, account and
 * super-property calls, user-property calls, the state of a shown ad, and purchase failures. Each
 * test first runs startDefaultTA, which starts TAHelper and polls until its listener fires and the
 * DEFAULT label is on. Results are read from TDAnalytics.getTrackedEvents through lastEvent and
 * count, after the main looper is idled. Calls reach registered forwarding listeners, and an
 * Adjust server is started once per class for the Adjust check.
 */
package com.melteno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.helper.ta.TAForwardingAdapter;
import com.melteno.helper.ta.TAHelper;
import com.zenbevio.melteno.AdjustServer;
import com.zenbevio.melteno.UnityAdjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TATest {
    /**
     * Returns the latest tracked event with this name, or null if there is none. Callers chain
     * getJSONObject onto the result, so a missing event fails with NullPointerException.
     */
    static JSONObject lastEvent(String name) {
        JSONObject last = null;
        for (JSONObject e : TDAnalytics.getTrackedEvents()) {
            if (name.equals(e.optString("event_name"))) last = e;
        }
        return last;
    }

    /**
     * Number of tracked events with this name, counted over the whole tracked list.
     */
    static int count(String name) {
        int n = 0;
        for (JSONObject e : TDAnalytics.getTrackedEvents()) {
            if (name.equals(e.optString("event_name"))) n++;
        }
        return n;
    }

    /** The launch start (TAHelper.init, made by the Application), waited for until TA is on. */
    static void startDefaultTA() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        TAHelper.init();
        // The listener is added after init, so done is set only by a callback that arrives later.
        TAHelper.addListener(errorMessage -> done.set(true));
        // At most 200 rounds of a 20 ms sleep plus a looper idle, roughly 4 seconds of real time,
        // before the assertion decides.
        for (int i = 0; i < 200 && !done.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("TA started from ta_server_config.json", done.get() && TA.isOn("DEFAULT"));
    }

    @Test
    public void trackReachesThinkingDataWithSuperPropertiesAndForwardingListeners() throws Exception {
        startDefaultTA();
        List<String> forwarded = new ArrayList<>();
        TA.addForwardingListener(new TAForwardingAdapter() {
            @Override
            public void onTrack(String eventName, JSONObject properties) {
                forwarded.add(eventName + properties);
            }
        });

        TA.track("DEFAULT", "some_event", new JSONObject().put("level", 3));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject event = lastEvent("some_event");
        assertNotNull(event);
        JSONObject props = event.getJSONObject("properties");
        assertEquals(3, props.getInt("level"));
        // The caller's level is kept, server_event_type is set to biz, and the super properties
        // are merged in.
        assertEquals("biz", props.getString("server_event_type"));
        assertTrue("super properties merged", props.has("country_code") && props.has("version_code"));
        assertNotNull("the rule match is reported", lastEvent("event_meta_cfg"));
        // The forwarded properties hold only the caller's level, without the merged fields.
        assertTrue(forwarded.contains("some_event{\"level\":3}"));
    }

    /** Before the app starts: Adjust's base URL points at a local server. */
    @BeforeClass
    public static void startAdjustServer() throws Exception {
        // Runs once before any test in this class, so Adjust traffic from the game activity goes
        // to this server.
        AdjustServer.start();
    }

    @Test
    public void gameCallsReachThinkingDataAdjustAndForwardingListeners() throws Exception {
        startDefaultTA();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        List<String> heard = new ArrayList<>();
        TA.addForwardingListener(new TAForwardingAdapter() {
            @Override public void onLogin(String accountId) { heard.add("login " + accountId); }
            @Override public void onLogout() { heard.add("logout"); }
            @Override public void onSetSuperProperties(JSONObject p) { heard.add("super " + p); }
            @Override public void onClearSuperProperties() { heard.add("clearSuper"); }
            @Override public void onUserSet(JSONObject p) { heard.add("set " + p); }
            @Override public void onUserSetOnce(JSONObject p) { heard.add("setOnce " + p); }
            @Override public void onUserAppend(JSONObject p) { heard.add("append " + p); }
            @Override public void onUserUnset(String[] names) { heard.add("unset " + Arrays.toString(names)); }
            @Override public void onUserDelete() { heard.add("delete"); }
        });

        TA.login("acc-42");
        TA.setSuperProperties(new JSONObject().put("season", "s2"));
        TA.track("DEFAULT", "next_event", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("acc-42", TDAnalytics.getAccountId());
        assertEquals("acc-42", ThinkingData.sharedInstance(TALabel.DEFAULT).getAccountId());
        // A super property set before tracking shows up in the next event's properties.
        assertEquals("s2", lastEvent("next_event").getJSONObject("properties").getString("season"));
        // Adjust's next package carries the account id as a session callback parameter.
        UnityAdjust.trackEventByName("dr_level");
        // Returns the /event traffic once it contains the account id; the next assertion checks
        // that it appears as the ta_account_id parameter.
        String events = AdjustServer.waitFor("/event", "acc-42");
        assertTrue(events, events.contains("\"ta_account_id\":\"acc-42\""));

        TA.userSet("DEFAULT", new JSONObject().put("vip", 1));
        TA.userSetOnce("DEFAULT", new JSONObject().put("first_level", 1));
        TA.userAppend("DEFAULT", new JSONObject().put("items", "sword"));
        TA.userUnset("DEFAULT", "vip");
        TA.userDelete("DEFAULT");
        TA.clearSuperProperties();
        TA.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // Every call reaches the listener once, in call order, each with its arguments as passed.
        assertEquals(Arrays.asList("login acc-42", "super {\"season\":\"s2\"}", "set {\"vip\":1}", "setOnce {\"first_level\":1}",
                "append {\"items\":\"sword\"}", "unset [vip]", "delete", "clearSuper", "logout"), heard);
        // Logout leaves the DEFAULT instance's account id empty, and clearSuperProperties removes
        // season.
        assertEquals("", ThinkingData.sharedInstance(TALabel.DEFAULT).getAccountId());
        assertTrue(!TDAnalytics.getSuperProperties().has("season"));
    }

    @Test
    public void shownAdIsTrackedWithItsIdUntilClosed() throws Exception {
        startDefaultTA();
        DGAdInfo ad = new DGAdInfo();
        ad.setAdType(DGAdType.Interstitial);
        ad.setPlatform(DGAdPlatform.Admob);
        ad.setAdMedian(DGAdMedian.Max);
        ad.setTransactionId("tx-1");
        ad.setUnitId("unit-1");

        // Between onAdDisplayed and onAdHidden, tracked events carry the ad's transaction id as
        // playing_ad_id. Events after the ad is hidden lose playing_ad_id and keep the id as
        // last_ad_id.
        DGAdHandler.INSTANCE.getAdManagerListener().onAdDisplayed(ad);
        TA.track("DEFAULT", "during_ad", null);
        DGAdHandler.INSTANCE.getAdManagerListener().onAdHidden(ad);
        TA.track("DEFAULT", "after_ad", null);
        shadowOf(Looper.getMainLooper()).idle();

        // ad_show records the unit id, while ad_close records the transaction id.
        assertEquals("unit-1", lastEvent("ad_show").getJSONObject("properties").getString("ad_unit_id"));
        assertEquals("tx-1", lastEvent("during_ad").getJSONObject("properties").getString("playing_ad_id"));
        assertEquals("tx-1", lastEvent("ad_close").getJSONObject("properties").getString("transaction_id"));
        JSONObject after = lastEvent("after_ad").getJSONObject("properties");
        assertTrue(!after.has("playing_ad_id") && "tx-1".equals(after.getString("last_ad_id")));
    }

    @Test
    public void failedPurchaseIsTrackedOnlyForThePendingSku() throws Exception {
        startDefaultTA();
        // Counted against a baseline, so recharge_fail events tracked before this point do not
        // count.
        int fails = count("recharge_fail");
        UnityIap.getInstance().onIapPurchaseDidStart("coins_100", null);
        // The failure for other_sku is not tracked, because only coins_100 has a pending purchase;
        // the total grows by exactly 1.
        UnityIap.getInstance().onIapPurchaseDidFail("other_sku", null, "x", UnityBillingError.USER_CANCELED);
        UnityIap.getInstance().onIapPurchaseDidFail("coins_100", null, "cancel", UnityBillingError.USER_CANCELED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(fails + 1, count("recharge_fail"));
        JSONObject start = lastEvent("recharge").getJSONObject("properties");
        JSONObject fail = lastEvent("recharge_fail").getJSONObject("properties");
        assertEquals("coins_100", fail.getString("pay_reason"));
        // pay_error joins the error name and the debug text with an underscore: USER_CANCELED and
        // cancel give USER_CANCELED_cancel.
        assertEquals("USER_CANCELED_cancel", fail.getString("pay_error"));
        // The failure reuses the transaction id of the recharge event tracked at start.
        assertEquals(start.getString("transaction_id"), fail.getString("transaction_id"));
    }
}
