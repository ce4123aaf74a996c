package com.ixnotia.android.unity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's (Unity C#) part: starts the app under Robolectric, brings up the launcher
 * activity, makes the calls the game makes, and prints every message that comes back to Unity.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("[Game] launcher activity up: " + activity.getClass().getName());
        System.out.println("[Game] messages sent to Unity: " + UnityPlayer.getMessages().size());
    }
}
