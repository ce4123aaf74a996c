/*
 * Tests AdCacheManager, which counts the ads reported as loaded through
 * DGAdHandler.adManagerListener and hands them out for showing. manager builds one on a fresh
 * Activity with a global config. In that config, tp_max_show is the number of third-party shows
 * and tp_ecpm_off is the factor applied to third-party eCPM. ad() builds Max interstitials told
 * apart by transactionId. The last test instead starts the app's own ad manager through the
 * launcher activity and checks DGAdMediationManager after disabling one ad type.
 */
package com.melteno.griffin

import android.app.Activity
import android.os.Looper
import com.ixnotia.android.unity.UnityPlayerActivity
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.griffin.parse.GlobalConfigParse
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdCacheManagerTest {

    /**
     * isSubs marks an ad as third-party, subject to the show quota and the eCPM factor.
     */
    private fun ad(id: String, platform: DGAdPlatform, grade: DGAdGrade, ecpm: Double, subs: Boolean = false) =
        DGAdInfo(platform = platform, adType = DGAdType.Interstitial, adGrade = grade, ecpm = ecpm,
            adMedian = DGAdMedian.Max, transactionId = id, isSubs = subs)

    private fun manager(tpMaxShow: Int): AdCacheManager {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = JSONObject("""{"globalConfig":{"fullscreen":{"tp_max_show":$tpMaxShow,"tp_ecpm_off":0.5}}}""")
        return AdCacheManager(activity, GlobalConfigParse(config))
    }

    @Test
    fun loadedAdsAreCountedByPlatformAndGradeMasks() {
        val cache = manager(1)
        DGAdHandler.adManagerListener.onAdLoaded(ad("a", DGAdPlatform.Admob, DGAdGrade.High, 10.0))
        DGAdHandler.adManagerListener.onAdLoaded(ad("b", DGAdPlatform.Facebook, DGAdGrade.Low, 5.0))

        assertEquals(2, cache.countAd(DGAdType.Interstitial, null, null))
        assertEquals(1, cache.countAd(DGAdType.Interstitial, null, DGAdPlatform.Facebook.value))
        // Grade and platform values are bit masks, so or-ing High and Low matches both ads; null
        // applies no filter.
        assertEquals(2, cache.countAd(DGAdType.Interstitial, DGAdGrade.High.value or DGAdGrade.Low.value, null))
        assertTrue(cache.isAdReady(DGAdType.Interstitial, DGAdGrade.Low.value, null))
        assertFalse(cache.isAdReady(DGAdType.Interstitial, DGAdGrade.Middle.value, null))
        // grade and platform together: an ad must hit both
        assertTrue(cache.isAdReady(DGAdType.Interstitial, DGAdGrade.High.value, DGAdPlatform.Admob.value))
        assertFalse(cache.isAdReady(DGAdType.Interstitial, DGAdGrade.Low.value, DGAdPlatform.Admob.value))
        assertFalse(cache.isAdReady(DGAdType.RewardedVideo, null, null))
    }

    @Test
    fun showPicksHighestDiscountedEcpmAndCountsThirdPartyQuota() {
        val cache = manager(1)
        DGAdHandler.adManagerListener.onAdLoaded(ad("core", DGAdPlatform.Admob, DGAdGrade.Middle, 10.0))
        DGAdHandler.adManagerListener.onAdLoaded(ad("subs1", DGAdPlatform.Other, DGAdGrade.High, 30.0, subs = true))
        DGAdHandler.adManagerListener.onAdLoaded(ad("subs2", DGAdPlatform.Other, DGAdGrade.High, 16.0, subs = true))

        // 30 * 0.5 beats the core 10; the quota of one third-party show is then used up
        assertEquals("subs1", cache.getCacheAd(null, DGAdType.Interstitial)?.transactionId)
        // subs2 scores 16 * 0.5 = 8, below core's 10, so core comes next in any case.
        assertEquals("core", cache.getCacheAd(null, DGAdType.Interstitial)?.transactionId)
        // with no core ad left, third-party ads are still given out past the quota
        assertEquals("subs2", cache.getCacheAd(null, DGAdType.Interstitial)?.transactionId)
        // Every loaded ad has been handed out once, so nothing is left.
        assertNull(cache.getCacheAd(null, DGAdType.Interstitial))
    }

    @Test
    fun aDisabledAdTypeLeavesTheCacheFromTheAppsStart() {
        // the launcher activity starts the ad manager with the shipped config (MAX and InHouse)
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 30_000
        // A wall-clock limit of 30 s, with the looper advancing 500 ms of shadow time per round,
        // until two interstitials and a rewarded video are loaded.
        while (System.currentTimeMillis() < deadline &&
            (DGAdMediationManager.countAd(DGAdType.Interstitial) < 2 || !DGAdMediationManager.isAdReady(DGAdType.RewardedVideo))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(20)
        }
        assertTrue(DGAdMediationManager.countAd(DGAdType.Interstitial) >= 2)

        // Disabling only interstitials empties their cache and leaves the rewarded video ready.
        DGAdMediationManager.disableAd(DGAdType.Interstitial)
        assertFalse(DGAdMediationManager.isAdReady(DGAdType.Interstitial))
        assertEquals(0, DGAdMediationManager.countAd(DGAdType.Interstitial))
        assertTrue(DGAdMediationManager.isAdReady(DGAdType.RewardedVideo))
        DGAdMediationManager.onPause()
    }
}
