/*
 * Plays one scripted session under Robolectric. Building the launcher activity starts the app. The
 * test then makes the calls a game would make: level reports, a notification permission request, a
 * remote config fetch, a rewarded ad, a purchase, a Facebook login, BaseLink sessions and cloud
 * saves, printing a progress line after each. Adjust's requests go to the local AdjustServer,
 * started once before the test, and the test waits on that server for the session and sdk_info
 * requests. The last line prints how many messages UnityPlayer recorded for Unity.
 */
package com.ixnotia.android.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.cocos2d.melteno.template.UnityFB;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvavo.diguogameshow.CloudClient;
import com.melteno.baselink.BaseLinkHelper;
import com.melteno.billing.UnityIap;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.sdk.facebook.login.FacebookLoginActivity;
import com.melteno.googlead.common.model.DGAdType;
import com.unity3d.player.UnityPlayer;
import com.zenbevio.melteno.AdjustServer;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.RemoteConfig;
import com.zenbevio.melteno.UnityGame;
import com.zenbevio.melteno.UnitySta;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Plays the game's (Unity C#) part: starts the app under Robolectric, brings up the launcher
 * activity, makes the calls the game makes, and prints every message that comes back to Unity.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Advancing the paused main looper by 500 ms runs the callbacks that are posted or due within
     * that window. Without it, results the previous call posted would not have arrived when the
     * line prints.
     */
    private static void step(String what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("[Game] " + what);
    }

    /** Adjust's base URL points at a local server in Adjust's place, before the app starts Adjust. */
    @BeforeClass
    public static void startAdjustServer() throws Exception {
        AdjustServer.start();
    }

    @Test
    public void play() throws Exception {
        // setup() drives the activity through create, start, resume and visible, so the app's
        // start-up work runs here.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        step("launcher activity up: " + activity.getClass().getName());
        step("the country from the app's IP lookup: " + UnitySta.getCountryCode());
        System.out.println("[Game] Firebase token " + FirebaseMessaging.getInstance().getToken().getResult()
                + " came after the start; AppsFlyer's uninstall token: " + AppsFlyerLib.getInstance().getUninstallTokenForTest());
        String session = AdjustServer.waitFor("/session", "ta_distinct_id");
        // (?s) lets .* cross line breaks. The regex keeps only the app_token pair and the
        // callback_params block, and a request that does not match is printed unchanged.
        step("Adjust, started by the app, sent its first session with "
                + session.replaceAll("(?s).*(app_token=[^&]*).*(callback_params=\\{[^}]*\\}).*", "$1 $2"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        step("Adjust sent the Firebase token: " + AdjustServer.anyHas(AdjustServer.waitFor("/sdk_info", token), "push_token=" + token));

        // Level start and complete go through UnityGame's eventEx channel, and the level change
        // goes through its Listener channel.
        UnityGame.onLevelStart(1);
        UnityGame.onLevelComplete(1);
        UnityGame.onGameLevelDidChange(2);
        step("reported level 1 complete, now at level 2");

        Permissions.requestPermissions(Permissions.POST_NOTIFICATIONS);
        step("asked for " + Permissions.POST_NOTIFICATIONS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 0 is PackageManager.PERMISSION_GRANTED for the single permission requested. Feeding the
        // result back through the activity imitates the system's reply to the request the shadow
        // recorded.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        step("the player granted it");

        RemoteConfig.fetch(activity, null);
        step("fetched remote config");

        // Polls at most 60 times, advancing 500 ms of looper time and sleeping 20 ms each round.
        // That gives about 30 s of simulated time, and the ad is shown afterwards whether or not
        // it became ready.
        for (int i = 0; i < 60 && !DGAdMediationManager.INSTANCE.isAdReady(DGAdType.RewardedVideo, null, null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        DGAdMediationManager.INSTANCE.showAd("reward-1", DGAdType.RewardedVideo, null);
        step("showed a rewarded video");

        UnityIap.purchase("coins_100");
        step("bought coins_100");

        UnityFB.init();
        UnityFB.login("public_profile");
        // Android brings up the login activity the call started (the player closes Facebook's page)
        Robolectric.buildActivity(FacebookLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        step("tried to log in with Facebook");

        BaseLinkHelper.initBaseLink("sta-app-id", "sign-key", null);
        step("started BaseLink sessions");

        CloudClient.init(1, "https://stream.invalid", "https://info.invalid", "app", "key");
        CloudClient.deviceLogin();
        CloudClient.uploadPlayer("{\"level\":2}", false);
        CloudClient.downloadPlayer(0, false);
        step("saved to and loaded from the cloud");

        System.out.println("[Game] messages sent to Unity: " + UnityPlayer.getMessages().size());
        DGAdMediationManager.INSTANCE.onPause();
    }
}
