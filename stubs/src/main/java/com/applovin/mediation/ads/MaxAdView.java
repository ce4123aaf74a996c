// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
// A banner: when its ad loads, a plain "Ad" label with the unit id is shown in the view.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.impl.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final Impl impl;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        impl = new Impl(adUnitId);
    }

    public void setListener(MaxAdViewAdListener listener) {
        impl.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        impl.setRevenueListener(listener);
    }

    public void setLocalExtraParameter(String key, Object value) {
        impl.setLocalExtraParameter(key, value);
    }

    public String getAdUnitId() {
        return impl.adUnitId();
    }

    public void loadAd() {
        impl.loadAd();
    }

    public void destroy() {
        removeAllViews();
        impl.setListener(null);
    }

    private class Impl extends MaxFullscreenAdImpl {
        Impl(String adUnitId) {
            super(adUnitId, MaxAdFormat.BANNER);
        }

        void setListener(MaxAdViewAdListener listener) {
            this.listener = listener;
        }

        String adUnitId() {
            return adUnitId;
        }

        @Override
        protected void onLoaded(MaxAd ad) {
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText("Ad " + ad.getAdUnitId());
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(Color.DKGRAY);
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            MaxAd shown = ad;
            // This stub reports revenue as soon as the banner loads, with no display, while the
            // SDK reports revenue for an impression.
            MAIN.post(() -> {
                if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            });
            loadedAd = null;
        }
    }
}
