package com.melteno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;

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
}
