package com.ixnotia.android.unity;

/**
 * The game's launcher activity.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
}
