// Stand-in for Meta Audience Network (an ad service that is not rebuilt here): the part its full-screen ads share.
// A load fills on the main thread from a bid payload (made by the BiddingKit stand-in) for this placement and format;
// without a bid there is no fill. show lays a plain full-screen view over the activity the ad was made with, logs the
// impression, reports a click on the view, and the ad closes on the next main-thread turn. An ad shows once.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

abstract class StandInFullScreenAd implements Ad {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String placementId;
    private final String format;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    StandInFullScreenAd(Context context, String placementId, String format) {
        this.context = context;
        this.placementId = placementId;
        this.format = format;
    }

    void load(String bidPayload, AdListener listener) {
        MAIN.post(() -> {
            if (destroyed) return;
            AdError error = checkBid(bidPayload);
            loaded = error == null;
            if (listener == null) return;
            if (loaded) listener.onAdLoaded(this);
            else listener.onError(this, error);
        });
    }

    private AdError checkBid(String bidPayload) {
        if (!AudienceNetworkAds.isInitialized(context)) return new AdError(AdError.INTERNAL_ERROR_CODE, "Audience Network SDK is not initialized");
        if (TextUtils.isEmpty(bidPayload)) return AdError.NO_FILL;
        try {
            JSONObject bid = new JSONObject(bidPayload);
            if (placementId.equals(bid.getString("placement_id")) && format.equals(bid.getString("format"))) return null;
        } catch (JSONException e) {
            // not a bid payload
        }
        return new AdError(AdError.INTERNAL_ERROR_CODE, "The bid is not for " + format + " placement " + placementId);
    }

    /** Lays the ad over the activity (then onShown runs) and logs its impression; onClosed runs on the next main-thread turn. */
    boolean present(AdListener listener, Runnable onShown, Runnable onClosed) {
        if (!isAdLoaded() || !(context instanceof Activity)) return false;
        shown = true;
        TextView view = new TextView(context);
        view.setText("Audience Network ad " + placementId);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this);
        });
        ((Activity) context).addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onShown.run();
        if (listener != null) listener.onLoggingImpression(this);
        MAIN.post(() -> {
            ((ViewGroup) view.getParent()).removeView(view);
            onClosed.run();
        });
        return true;
    }

    public boolean isAdLoaded() {
        return loaded && !shown && !destroyed;
    }

    @Override
    public boolean isAdInvalidated() {
        return shown || destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }
}
