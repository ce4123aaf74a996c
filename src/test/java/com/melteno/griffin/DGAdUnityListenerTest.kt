/*
 * Feeds ad events to DGAdHandler's listeners and checks the messages the game receives through
 * UnityPlayer. A rewarded display, its completion, an interstitial dismissal and a paid impression
 * each send one message in that order, the first three carrying the token and platform. A hidden
 * banner sends none.
 */
package com.melteno.griffin

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DGAdUnityListenerTest {

    @Test
    fun adEventsReachUnityByAdType() {
        // the app registers DGAdUnityListener with the ad manager at start
        UnityPlayer.clearMessages()
        val rv = DGAdInfo(platform = DGAdPlatform.Admob, adMedian = DGAdMedian.InHouse, adType = DGAdType.RewardedVideo, token = "t1", revenue = 0.01)
        DGAdHandler.adManagerListener.onAdDisplayed(rv)
        DGAdHandler.adManagerListener.onRewardedVideoCompleted(rv)
        DGAdHandler.adManagerListener.onAdHidden(rv.copy(adType = DGAdType.Interstitial))
        // Five events go in and four messages come out; this banner dismissal is the one without a
        // message.
        DGAdHandler.adManagerListener.onAdHidden(rv.copy(adType = DGAdType.Banner))
        DGAdHandler.adRevenueListener.onAdRevenuePaid(rv)

        val sent = UnityPlayer.getMessages().map { it.method + " " + it.message }
        assertEquals("onRewardedVideoShown {\"token\":\"t1\",\"platform\":\"Admob\"}", sent[0])
        assertEquals("onRewardedVideoCompleted {\"token\":\"t1\",\"platform\":\"Admob\"}", sent[1])
        assertEquals("onInterstitialDismissed {\"token\":\"t1\",\"platform\":\"Admob\"}", sent[2])
        assertEquals("onAdRevenuePaid", sent[3].substringBefore(' '))
        assertEquals(4, sent.size)
    }
}
