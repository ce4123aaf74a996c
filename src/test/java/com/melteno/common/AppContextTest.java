/*
 * Tests AppContext's tracking of the game activity and of the app's foreground state, and its
 * forwarding of crash reports to the configured ExceptionHandler. It also covers the Util helpers
 * for manifest meta-data and for converting between JSON and Bundles. setUp gives each test a new
 * AppConfig whose handler and lifecycle callbacks all append to seen, so each test compares seen
 * against the expected order of calls. UnityPlayerActivity's class name is passed as the game
 * activity; a plain Activity is not taken as the game.
 */
package com.melteno.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.common.handler.ExceptionHandler;
import com.melteno.common.util.AppUtil;
import com.melteno.common.util.UiUtil;
import com.melteno.common.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    /**
     * Ordered record of every handler and lifecycle call made through setUp's callbacks.
     */
    private final List<String> seen = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // UnityPlayerActivity's class name marks which activity is the game.
        AppConfig config = new AppConfig(app, false, true, UnityPlayerActivity.class.getName());
        // setExceptionCustomKeys is left empty; no test here calls it.
        config.setExceptionHandler(new ExceptionHandler() {
            public void log(String msg) { seen.add("log " + msg); }
            public void onException(Throwable t) { seen.add("exception " + t.getMessage()); }
            public void setExceptionCustomKey(String key, String value) { seen.add("key " + key + "=" + value); }
            public void setExceptionCustomKeys(Map<String, String> keys) { }
        });
        AppContext.getInstance().onCreate(config);
        AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.GameLifecycleCallbacks() {
            @Override public void onGameDidResume(Activity activity) { seen.add("game resume"); }
            @Override public void onGameDidPause(Activity activity) { seen.add("game pause"); }
            @Override public void onAppDidResume(Context context) { seen.add("app resume"); }
            @Override public void onAppDidPause(Context context) { seen.add("app pause"); }
        });
    }

    @Test
    public void tracksTheGameActivityAndForeground() {
        assertSame(app, AppContext.getContext());
        // BaseApplication sets the SDKs up only in the main process.
        assertEquals(app.getApplicationInfo().packageName, AppUtil.getProcessName(app));
        // There is no game activity before one is created.
        assertNull(AppContext.getInstance().getActivity());
        // setup() runs create, start and resume, which brings app resume then game resume.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertSame(controller.get(), AppContext.getInstance().getActivity());
        assertFalse(AppContext.getInstance().isAppDidPause());
        // Pausing and stopping the only activity puts the app in the paused state and fires game
        // pause before app pause.
        controller.pause().stop();
        assertTrue(AppContext.getInstance().isAppDidPause());
        assertEquals(List.of("app resume", "game resume", "game pause", "app pause"), seen);
        // toast formats its arguments: 'level %d' with 2 shows 'level 2'.
        UiUtil.toast("level %d", 2);
        assertEquals("level 2", ShadowToast.getTextOfLatestToast());
        // Destroying the game activity clears it.
        controller.destroy();
        assertNull(AppContext.getInstance().getActivity());
    }

    @Test
    public void otherActivitiesAreNotTheGame() {
        // A plain Activity still fires app resume but neither game callback, and getActivity stays
        // null.
        Robolectric.buildActivity(Activity.class).setup();
        assertNull(AppContext.getInstance().getActivity());
        assertEquals(List.of("app resume"), seen);
    }

    @Test
    public void crashReportsReachTheExceptionHandler() {
        AppContext.recordException(new IllegalStateException("boom"));
        AppContext.crashlyticsLog("level %d", 3);
        // With no arguments the text is logged unchanged, so the '%' in '100% done' is not read as
        // a format.
        AppContext.crashlyticsLog("100% done");
        AppContext.setExceptionCustomKey("k", "v");
        assertEquals(List.of("exception boom", "log level 3", "log 100% done", "key k=v"), seen);
    }

    @Test
    public void metaDataAndBundles() throws Exception {
        // The manifest's meta-data; a number comes back as its text.
        assertEquals("coins_100,coins_500,remove_ads", Util.getMetaData("com.melteno.iab.skus.inapp"));
        assertEquals("1", Util.getMetaData("Adjust_App_SecretId"));
        assertNull(Util.getMetaData("missing"));
        assertFalse(Util.getMetaDataBoolean("com.melteno.iab.disable_query", false));
        // A missing key yields the given default.
        assertTrue(Util.getMetaDataBoolean("missing", true));

        JSONObject json = new JSONObject("{\"s\":\"x\",\"i\":2,\"d\":1.5,\"b\":true,\"o\":{\"n\":1}}");
        // Nested objects become nested Bundles, and ints stay ints.
        Bundle bundle = Util.jsonToBundle(json);
        assertEquals(2, bundle.getInt("i"));
        assertEquals(1, bundle.getBundle("o").getInt("n"));
        // bundleToJson reverses the conversion: the string, double, boolean and nested object come
        // back with their values.
        JSONObject back = Util.bundleToJson(bundle);
        assertEquals("x", back.getString("s"));
        assertEquals(1.5, back.getDouble("d"), 0);
        assertTrue(back.getBoolean("b"));
        assertEquals(1, back.getJSONObject("o").getInt("n"));
    }
}
