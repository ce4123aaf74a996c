/*
 * Robolectric tests that start the Unity launcher activity before each test and check that facade
 * calls reach the game or the app's storage. Permission results and Remote Config outcomes come
 * back as messages recorded by UnityPlayer. A level change updates a stored highest level and the
 * cur_level parameter stamped on Firebase events, and app opens are counted per day. Recorded
 * messages are cleared before the activity starts, so lastMessage sees only the current test's
 * traffic.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.cocos2d.melteno.template.UnityFirebase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameFacadesTest {
    private UnityPlayerActivity activity;

    @Before
    public void startGame() {
        UnityPlayer.clearMessages();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * Walks every recorded message and keeps the last one sent to the method; gives null if the
     * game never received it.
     */
    private String lastMessage(String method) {
        String found = null;
        for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
            if (m.method.equals(method)) found = m.message;
        }
        return found;
    }

    @Test
    public void permissionResultReachesTheGame() {
        Permissions.requestPermissions(Permissions.POST_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Permissions.REQUEST_CODE, request.requestCode);
        // One result per requested permission; 0 is PERMISSION_GRANTED, which reaches the game as
        // a JSON object mapping the permission name to its result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertEquals("{\"android.permission.POST_NOTIFICATIONS\":0}", lastMessage("onRequestPermissionsResult"));
    }

    @Test
    public void remoteConfigFetchActivatesValuesAndTellsTheGame() {
        // A successful fetch activates these values and sends the game "1"; a failed one sends "0"
        // and leaves the active value at 1.5 rather than the fetched 2.
        FirebaseRemoteConfig.getInstance().setFetchedValues(Collections.singletonMap("dr_ratio", "1.5"));
        RemoteConfig.fetch(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", lastMessage("onFirebaseRemoteConfig"));
        assertEquals(1.5, RemoteConfig.getDouble("dr_ratio"), 0);

        // A fetch that fails (no network) tells the game so and keeps the active values.
        FirebaseRemoteConfig.getInstance().setFetchedValues(Collections.singletonMap("dr_ratio", "2"));
        FirebaseRemoteConfig.getInstance().setFetchFailsForTest(true);
        RemoteConfig.fetch(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset before the assertions, so a failing assertion cannot leave later fetches failing.
        FirebaseRemoteConfig.getInstance().setFetchFailsForTest(false);
        assertEquals("0", lastMessage("onFirebaseRemoteConfig"));
        assertEquals(1.5, RemoteConfig.getDouble("dr_ratio"), 0);
    }

    @Test
    public void levelChangeReachesTheAppsListeners() {
        UnityGame.onGameLevelDidChange(7);
        // GlobalApplication tracks a new highest level; BaseApplication stamps it on Firebase events.
        assertEquals(7, UserPrefs.getIntegerForKey("level_complete", 0));
        UnityFirebase.logEvent("probe", new Bundle());
        List<Bundle> events = FirebaseAnalytics.getInstance(AppContext.getContext()).getLoggedEvents();
        // The parameter is stored as a long, so the expected value must be 7L; an int 7 would be
        // boxed as Integer and never equal the Long.
        assertEquals(7L, events.get(events.size() - 1).get("cur_level"));
        UnityGame.onGameLevelDidChange(3);
        // Lowering the level to 3 leaves the stored highest level at 7.
        assertEquals(7, UserPrefs.getIntegerForKey("level_complete", 0));
    }

    @Test
    public void appOpensAreCountedPerDay() {
        // Relies on the app data being fresh for each test: the activity start above counted as
        // the day's first open, and the extra onAppOpen makes it 2 and ends first-open.
        assertTrue(UnitySta.isFirstOpen());
        assertEquals(1, UnitySta.getAppOpenTimesDaily());
        UnitySta.onAppOpen("1.0.0", 1);
        assertEquals(2, UnitySta.getAppOpenTimesDaily());
        assertTrue(!UnitySta.isFirstOpen());
    }
}
