package com.melteno.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;

import com.melteno.analytics.thinkingdata.AnalyticsThinkingData;
import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.ThinkingDataImpl;
import com.melteno.analytics.thinkingdata.ThinkingDataListener;
import com.melteno.analytics.thinkingdata.control.RateControlListener;
import com.melteno.analytics.thinkingdata.control.ServerControl;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.util.ConfigHelper;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.helper.ta.TAForwardingAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TATest {
    @Before
    public void setUp() {
        if (AppContext.getContext() != RuntimeEnvironment.getApplication()) {
            AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, true, null));
        }
    }

    static JSONObject lastEvent(String name) {
        JSONObject last = null;
        for (JSONObject e : TDAnalytics.getTrackedEvents()) {
            if (name.equals(e.optString("event_name"))) last = e;
        }
        return last;
    }

    /** TAHelper's server-config start, when the app has not started TA itself. */
    static void startDefaultTA() throws Exception {
        AnalyticsThinkingData ta = ThinkingData.sharedInstance(TALabel.DEFAULT);
        if (ta.isInitialized()) return;
        Info.setCountryCode("US");
        Info.setUUId("test-uuid");
        ta.init("test-app-id", "https://receiver.example");
        AtomicReference<ServerConfiguration> config = new AtomicReference<>();
        ConfigHelper.requestServerConfig(new ConfigHelper.Listener() {
            @Override public void onResult(ServerConfiguration c) { config.set(c); }
            @Override public void onRefreshSuccess() { }
            @Override public void onRefreshFailure(String errorMessage) { }
        }, TALabel.DEFAULT, false);
        for (int i = 0; i < 100 && config.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("ta_server_config.json is read", config.get());
        ta.setEnableTrackEventType(true);
        ta.start(new ServerControl(TALabel.DEFAULT, config.get(), new RateControlListener() {
            @Override public boolean isOn() { return true; }
            @Override public void onMatchingSuccess() { }
        }), new ThinkingDataListener() {
            @Override public int getUserInstallDay() { return 0; }
            @Override public JSONObject onWillTrackEvent(String eventName, JSONObject properties) {
                return properties == null ? new JSONObject() : properties;
            }
        });
        TA.setImpl(new ThinkingDataImpl());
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
