/*
 * Uses reflection on an AppLovin MAX ad to get the Google Ad Manager adapter that serves it, then
 * reads that adapter's private fields to expose the underlying Google banner view, native,
 * interstitial or rewarded ad. Callers first call getGamMAXAdapter and pass its result to one of
 * the four getters, which return null for a null adapter so the two calls can be chained. All five
 * methods handle failure the same way: they print the stack trace, kill the process in a debug
 * build so a field-name mismatch shows up at once, and otherwise return null.
 */
package com.melteno.googleadmanageradapter;

import android.os.Process;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter;
import com.melteno.common.AppContext;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.lang.reflect.Field;

public class GoogleAdManagerHelper {

    public static GoogleAdManagerMediationAdapter getGamMAXAdapter(MaxAd ad) {
        try {
            // Reads private field m of the class named here from the ad object, casts it to
            // com.applovin.impl.mediation.h, and then reads that object's field g as the adapter;
            // both field names must match the AppLovin library actually bundled.
            Class<?> cls = Class.forName("com.applovin.impl.q2");
            Field mediationMaxAd = cls.getDeclaredField("m");
            mediationMaxAd.setAccessible(true);
            com.applovin.impl.mediation.h maxAd = (com.applovin.impl.mediation.h) mediationMaxAd.get(ad);

            Field adField = com.applovin.impl.mediation.h.class.getDeclaredField("g");
            adField.setAccessible(true);
            return (GoogleAdManagerMediationAdapter) adField.get(maxAd);
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
            if(AppContext.getInstance().isDebug())
            {
                Process.killProcess(Process.myPid());
            }
            return null;
        }
    }

    public static AdManagerAdView getBannerAdView(GoogleAdManagerMediationAdapter adapter) {
        if (adapter == null) return null;
        try {
            // The string must match the adapter's private field name exactly; if the adapter
            // renames it, the lookup ends in the catch below.
            Field adView = GoogleAdManagerMediationAdapter.class.getDeclaredField("adView");
            adView.setAccessible(true);
            return (AdManagerAdView) adView.get(adapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();

            if(AppContext.getInstance().isDebug())
            {
                Process.killProcess(Process.myPid());
            }
            return null;
        }
    }

    public static NativeAd getNativeAd(GoogleAdManagerMediationAdapter adapter) {
        if (adapter == null) return null;
        try {
            Field struct = GoogleAdManagerMediationAdapter.class.getDeclaredField("nativeAd");
            struct.setAccessible(true);
            return (NativeAd) struct.get(adapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();

            if(AppContext.getInstance().isDebug())
            {
                Process.killProcess(Process.myPid());
            }
            return null;
        }
    }

    public static AdManagerInterstitialAd getInterstitialAd(GoogleAdManagerMediationAdapter adapter) {
        if (adapter == null) return null;
        try {
            Field struct = GoogleAdManagerMediationAdapter.class.getDeclaredField("interstitialAd");
            struct.setAccessible(true);
            return (AdManagerInterstitialAd) struct.get(adapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();

            if(AppContext.getInstance().isDebug())
            {
                Process.killProcess(Process.myPid());
            }
            return null;
        }
    }

    public static RewardedAd getRewardAd(GoogleAdManagerMediationAdapter adapter) {
        if (adapter == null) return null;
        try {
            Field struct = GoogleAdManagerMediationAdapter.class.getDeclaredField("rewardedAd");
            struct.setAccessible(true);
            return (RewardedAd) struct.get(adapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();

            if(AppContext.getInstance().isDebug())
            {
                Process.killProcess(Process.myPid());
            }
            return null;
        }
    }
}
