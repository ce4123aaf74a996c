// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.impl.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** One shared instance per ad unit id, as in the SDK. */
public class MaxRewardedAd extends MaxFullscreenAdImpl {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    /**
     * The context argument goes unused in this stub.
     */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, where the reward is set per ad unit, this stub grants a fixed 1 "coins" as
     * soon as the ad is shown.
     */
    @Override
    protected void onShown(MaxAd ad) {
        if (listener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                @Override public String getLabel() { return "coins"; }
                @Override public int getAmount() { return 1; }
            });
        }
    }
}
