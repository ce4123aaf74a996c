/*
 * Checks DGEventTracking's sampling and its sdk_init event through a listener whose onTrack
 * appends the event name and properties JSON to events. The tracker is a shared singleton, inited
 * by each test with its own platform name and a sample rate.
 */
package com.melteno.unityeventtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.eventtracking.EventTrackingListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DGEventTrackingTest {
    private final List<String> events = new ArrayList<>();

    private EventTrackingListener listener(String name) {
        return new EventTrackingListener() {
            public String platformName() { return name; }
            public void onTrack(String event, JSONObject properties) { events.add(event + " " + properties); }
            public void onSetSuperProperty(JSONObject superProperty) { }
            public void onUnsetSuperProperty(String[] keys) { }
            public void onClearSuperProperty() { }
        };
    }

    private DGEventTracking start(String platform, int rate) {
        AppContext.getInstance().onCreate(new AppConfig(RuntimeEnvironment.getApplication(), false, false, null));
        DGEventTracking tracking = DGEventTracking.shared();
        tracking.init(RuntimeEnvironment.getApplication(), true, rate, platform, listener(platform));
        return tracking;
    }

    @Test
    public void sampleRateZeroSendsNothingButSdkStillRuns() {
        DGEventTracking tracking = start("firebase-b", 0);
        boolean[] ran = {false};
        tracking.trackSdk("facebook", () -> ran[0] = true);
        tracking.trackGameLevelFailed(null);
        assertTrue(ran[0]);
        assertEquals(List.of(), events);
    }

    @Test
    public void trackSdkRecordsItsRunAndSurvivesAFailure() {
        DGEventTracking tracking = start("firebase-c", 100);
        // The block's exception does not reach the test, and exactly one sdk_init event records
        // the sdk name with success false.
        tracking.trackSdk("attribution", () -> { throw new IllegalStateException("no sdk"); });
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("sdk_init {\"sdk_name\":\"attribution\""));
        assertTrue(events.get(0), events.get(0).contains("\"success\":false"));
    }
}
