/*
 * Declares the base type for rewarded-video adapters, which load, report readiness and show an ad.
 * Adapters report progress through the nested callback interface: load result, start, completion,
 * revenue, reward, click, close, expiry and playback error. A listener can be registered
 * process-wide through a weak reference shared by all instances, or set on a single instance.
 */
package com.melteno.strategy.inhouse.event;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class DGAdRewardedVideoCustomEvent extends DGAdCustomEvent {
    public interface Listener {
        void onRewardedVideoLoadSuccess(String adUnitId, DGAdPlatform platform);
        void onRewardedVideoLoadFailure(DGAdErrorCode errorCode);
        void onRewardedVideoStarted();
        void onRewardedVideoCompleted();
        void onRevenuePaid(double revenue, String currencyCode);
        void onUserRewarded(DGAdReward reward);
        void onRewardedVideoClicked();
        void onRewardedVideoClosed();
        void onRewardedVideoExpired();
        void onRewardedVideoPlaybackError(DGAdErrorCode errorCode);
    }

    /**
     * Shared by every instance and held weakly, so once the registered listener is
     * garbage-collected, getGlobalAdListener returns null even though the field itself is not
     * null.
     */
    private static WeakReference<DGAdRewardedVideoCustomEvent.Listener> sAdListener;

    public static DGAdRewardedVideoCustomEvent.Listener getGlobalAdListener() {
        return sAdListener == null ? null : sAdListener.get();
    }
    public static void setGlobalAdListener(Listener listener) {
        // Passing the listener already registered changes nothing, so no extra WeakReference is
        // allocated; passing null clears the field rather than wrapping null.
        if(getGlobalAdListener() == listener) return;
        if(listener == null) sAdListener = null;
        else sAdListener = new WeakReference<>(listener);
    }

    /**
     * Held strongly and kept apart from the global listener; it stays null until setAdListener is
     * called.
     */
    private DGAdRewardedVideoCustomEvent.Listener mAdListener = null;
    public DGAdRewardedVideoCustomEvent.Listener getAdListener() {
        return mAdListener;
    }
    public void setAdListener(Listener adListener) {
        mAdListener = adListener;
    }

    public abstract void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEvent.Listener aListener, Map<String, Object> localExtras);
    public abstract boolean isReady();
    public abstract void show();
}
