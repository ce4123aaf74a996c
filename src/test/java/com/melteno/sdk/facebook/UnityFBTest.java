/*
 * Tests UnityFB, the bridge between the game and Facebook: login through the FacebookLoginActivity
 * proxy, graph requests, friends, app events and logout. setUp starts AppContext and the game
 * activity, installs UnityFB's impl, initialises it and clears the Unity messages. login() starts
 * the proxy from the game's started intent, and results are read from the messages sent to Unity.
 * A second test restores the proxy from saved state and checks that a stale login reports its
 * error once.
 */
package com.melteno.sdk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cocos2d.melteno.template.UnityFB;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.sdk.facebook.login.FacebookLoginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnityFBTest {
    /**
     * login() reads the intents started from this activity.
     */
    private UnityPlayerActivity game;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, true, UnityPlayerActivity.class.getName()));
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityFB.getInstance().setImpl(new Impl());
        UnityFB.init();
        UnityPlayer.clearMessages();
    }

    private static String unity(String method) {
        StringBuilder sb = new StringBuilder();
        for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
            if (m.method.equals(method)) sb.append(m.message).append('\n');
        }
        return sb.toString();
    }

    /** The game's login starts the proxy activity; the SDK's result comes back through it. */
    private ActivityController<FacebookLoginActivity> login(String permissions) {
        UnityFB.login(permissions);
        // The intent UnityFB.login started from the game; it is null if no activity was started,
        // and the next line then throws.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<FacebookLoginActivity> proxy = Robolectric.buildActivity(FacebookLoginActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return proxy;
    }

    @Test
    public void loginGraphFriendsAndEvents() {
        ActivityController<FacebookLoginActivity> proxy = login(null);
        // With no login result queued, the proxy reports Cancel to the game and finishes itself.
        assertEquals("{\"err\":\"Cancel\"}\n", unity("onFBLogin"));
        assertTrue(proxy.get().isFinishing());
        assertFalse(UnityFB.isLogin());

        UnityPlayer.clearMessages();
        // The queued token becomes the next login's result, so its token and user id reach the
        // game.
        LoginManager.setNextLoginForTest(new AccessToken("tok-1", "app", "u42", Collections.singletonList("public_profile")));
        login("public_profile");
        assertEquals("{\"token\":\"tok-1\",\"userId\":\"u42\"}\n", unity("onFBLogin"));
        assertTrue(UnityFB.isLogin());
        assertEquals("u42", UnityFB.getUserId());

        UnityFB.graphRequest("me", "{\"fields\":\"id\"}");
        UnityFB.fetchFriends(null, 10);
        shadowOf(Looper.getMainLooper()).idle();
        // The graph result repeats the user id and the requested fields parameter; the friends
        // request returns an empty list.
        assertEquals("{\"path\":\"me\",\"result\":{\"id\":\"u42\",\"fields\":\"id\"}}\n", unity("onFBGraphRequest"));
        assertEquals("[]\n", unity("onFBFriends"));

        UnityFB.logEvent("level_up", "{\"level\":\"3\"}");
        // The JSON parameters become a Bundle on the logged event.
        assertTrue(AppEventsLogger.getLoggedEvents().toString().contains("level_up Bundle[{level=3}]"));

        UnityFB.logout();
        assertFalse(UnityFB.isLogin());
        UnityFB.graphRequest("me", null);
        shadowOf(Looper.getMainLooper()).idle();
        // After logout the reply holds only the path, with no result key.
        assertTrue(unity("onFBGraphRequest").endsWith("{\"path\":\"me\"}\n"));
    }

    @Test
    public void staleRestoredLoginReportsItsErrorOnce() {
        Intent intent = new Intent(game, FacebookLoginActivity.class);
        Bundle saved = new Bundle();
        // This saved state marks a login as already started under a session id different from the
        // current one.
        saved.putBoolean("com.melteno.sdk.facebook.login.LOGIN_STARTED", true);
        saved.putString("com.melteno.sdk.facebook.login.STATE_SESSION_ID", "an-older-session");
        ActivityController<FacebookLoginActivity> proxy = Robolectric.buildActivity(FacebookLoginActivity.class, intent).create(saved);
        proxy.start().resume().pause().resume();
        // One message with a single newline proves the error was sent once across the pause and
        // second resume.
        assertEquals("{\"err\":\"Facebook login was interrupted before returning a result\"}\n", unity("onFBLogin"));
        assertTrue(proxy.get().isFinishing());
    }
}
