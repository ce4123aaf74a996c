// Stand-in for the Columbus mobile-ads SDK (ad service, not rebuilt).
// A load answers on the main looper with assets built from the unit id (and bid); a registered view reports an
// impression, and a click on it reports a click.
package com.zeus.gmc.sdk.mobileads.columbus.ad.nativead;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;
import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ;

public class NativeAd extends cioccoiococ {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener listener;
    private String bid;
    private boolean loaded;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdEventListener(AdListener listener) {
        this.listener = listener;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    /**
     * This stub makes no ad request: it builds the title, body and brand from the placement id,
     * the bid and the market, while the Columbus SDK loads an ad's assets from its ad server.
     */
    public void loadAd() {
        MAIN.post(() -> {
            if (destroyed || listener == null) return;
            if (AdGlobalSdk.getInitializeCount() == 0) {
                listener.onAdError(NativeAdError.NO_FILL);
                return;
            }
            adTitle = "Ad " + placementId;
            adBody = bid == null ? "Sponsored content for " + placementId : "Bid " + bid;
            adBrand = AdGlobalSdk.getMarket();
            sponsored = "Sponsored";
            adCallToAction = "Install";
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean hasExpired() {
        return destroyed;
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public void setIcon(ImageView view) {
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.rgb(240, 140, 0)));
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(v -> {
            if (listener != null && !destroyed) listener.onAdClicked(this);
        });
        MAIN.post(() -> {
            if (listener != null && !destroyed) listener.onLoggingImpression(this);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
