package com.melteno.griffin

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.ads.MobileAds
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.google_ad_manager.DGAdUnityListener
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.model.DGAdSettings
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GriffinStartTest {

    @Test
    fun initFallsBackToTheAssetConfigAndStartsMediation() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val initEvents = mutableListOf<String>()
        DGAdMediationManager.addAdManagerListener(object : DGAdManagerListener by DGAdUnityListener {
            override fun onSdkInitStart(name: String) { initEvents.add("start $name") }
            override fun onSdkInitComplete(name: String) { initEvents.add("complete $name") }
        })
        // the device has an ANDROID_ID, and the game activity's settings ask for test ads
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        DGAdMediationManager.init(
            activity, GriffinTactic(), DGAdSettings(false, true, "US", 48, "ins-1", 0.0, null, "sdk-key-1", null)
        )
        // The config URL can't be reached here: the request fails and ad_config_all.txt is read.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && initEvents.size < 4) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(ShadowLog.getLogsForTag("NewDGAdJson").any { it.msg == "config from asset ad_config/ad_config_all.txt" })
        // MediationManager started the configured mediations
        assertEquals(setOf("start Max", "complete Max", "start InHouse", "complete InHouse"), initEvents.toSet())
        // the test-ad switch reached the networks: AdMob (started by InHouse) has this device as a test device
        assertEquals(1, MobileAds.getRequestConfiguration().testDeviceIds.size)
        // the config's switches reach the TA ad events
        assertTrue(DGAdRemoteConfig.getInstance().getBoolForKey("is_send_ad_ta_event", false))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("DGAdTA").any { it.msg.startsWith("track ad_request_cache params:") })

        // a cached MAX rewarded video is shown for the game's token, and the game hears of it
        repeat(100) {
            if (!DGAdMediationManager.isAdReady(DGAdType.RewardedVideo)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(5)
            }
        }
        assertTrue(DGAdMediationManager.isAdReady(DGAdType.RewardedVideo))
        UnityPlayer.clearMessages()
        DGAdMediationManager.showAd("tok-rv", DGAdType.RewardedVideo, DGAdPlatform.AppLovin.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(UnityPlayer.getMessages().map { it.method to it.message }.toString(),
            UnityPlayer.getMessages().any { it.method == "onRewardedVideoShown" && it.message.contains("tok-rv") })
        // the mediations stay process-wide: paused, they load nothing in later tests
        DGAdMediationManager.onPause()
    }
}
