// Stand-in for Google Mobile Ads (AdMob / Ad Manager), an ad service that is not rebuilt here: called members only.
// Shared part of the stand-in's full-screen ads: a load fills when the ad unit id is set (after a main-thread post),
// show puts a plain full-screen view on the activity, reports the impression and a paid value computed from the ad
// unit id, and the view is closed on the next main-thread turn. An ad shows once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class FullScreenAd {
    public interface Loaded<T> {
        void onLoaded(T ad);
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Fills on the main thread when the ad unit id is set, else fails as an invalid request. */
    protected static <T> void fill(String adUnitId, T ad, Loaded<T> loaded, Loaded<LoadAdError> failed) {
        MAIN.post(() -> {
            if (TextUtils.isEmpty(adUnitId)) failed.onLoaded(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id"));
            else loaded.onLoaded(ad);
        });
    }

    /** The paid value of one impression, computed from the ad unit id: 1,000 to 50,000 micros. */
    static AdValue valueOf(String adUnitId) {
        return new AdValue(1000L + Math.floorMod(adUnitId.hashCode(), 50) * 1000L, "USD");
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    /** Shows the ad; onShown runs while it is on screen (a rewarded ad pays its reward there). */
    protected void present(Activity activity, Runnable onShown) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown || activity == null) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,
                    shown ? "The ad has already been shown" : "No activity"));
            return;
        }
        shown = true;
        TextView view = new TextView(activity);
        view.setText("Ad " + adUnitId);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(valueOf(adUnitId));
        MAIN.post(() -> {
            if (onShown != null) onShown.run();
            ((ViewGroup) view.getParent()).removeView(view);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
