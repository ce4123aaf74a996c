package com.melteno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;

import com.melteno.billing.UnityBillingError;
import com.melteno.billing.UnityIap;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.helper.ta.TAForwardingAdapter;
import com.melteno.helper.ta.TAHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TATest {
    static JSONObject lastEvent(String name) {
        JSONObject last = null;
        for (JSONObject e : TDAnalytics.getTrackedEvents()) {
            if (name.equals(e.optString("event_name"))) last = e;
        }
        return last;
    }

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
        TAHelper.addListener(errorMessage -> done.set(true));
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
        assertEquals("biz", props.getString("server_event_type"));
        assertTrue("super properties merged", props.has("country_code") && props.has("version_code"));
        assertNotNull("the rule match is reported", lastEvent("event_meta_cfg"));
        assertTrue(forwarded.contains("some_event{\"level\":3}"));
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

        DGAdHandler.INSTANCE.getAdManagerListener().onAdDisplayed(ad);
        TA.track("DEFAULT", "during_ad", null);
        DGAdHandler.INSTANCE.getAdManagerListener().onAdHidden(ad);
        TA.track("DEFAULT", "after_ad", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("unit-1", lastEvent("ad_show").getJSONObject("properties").getString("ad_unit_id"));
        assertEquals("tx-1", lastEvent("during_ad").getJSONObject("properties").getString("playing_ad_id"));
        assertEquals("tx-1", lastEvent("ad_close").getJSONObject("properties").getString("transaction_id"));
        JSONObject after = lastEvent("after_ad").getJSONObject("properties");
        assertTrue(!after.has("playing_ad_id") && "tx-1".equals(after.getString("last_ad_id")));
    }

    @Test
    public void failedPurchaseIsTrackedOnlyForThePendingSku() throws Exception {
        startDefaultTA();
        int fails = count("recharge_fail");
        UnityIap.getInstance().onIapPurchaseDidStart("coins_100", null);
        UnityIap.getInstance().onIapPurchaseDidFail("other_sku", null, "x", UnityBillingError.USER_CANCELED);
        UnityIap.getInstance().onIapPurchaseDidFail("coins_100", null, "cancel", UnityBillingError.USER_CANCELED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(fails + 1, count("recharge_fail"));
        JSONObject start = lastEvent("recharge").getJSONObject("properties");
        JSONObject fail = lastEvent("recharge_fail").getJSONObject("properties");
        assertEquals("coins_100", fail.getString("pay_reason"));
        assertEquals("USER_CANCELED_cancel", fail.getString("pay_error"));
        assertEquals(start.getString("transaction_id"), fail.getString("transaction_id"));
    }
}
