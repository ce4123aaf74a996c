/*
 * Defines the banner contract: a subclass loads a network's banner from the extras and reports the
 * loaded view and its events through Listener.
 */
package com.melteno.strategy.inhouse.event;

import android.content.Context;
import android.view.View;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdBannerCustomEvent extends DGAdCustomEvent {
    public interface Listener {
        void onBannerLoadSuccess(View bannerView, String adUnitId, DGAdPlatform platform);
        void onBannerLoadFailure(DGAdErrorCode errorCode);
        void onBannerShown();
        void onRevenuePaid(double revenue, String currencyCode);
        void onBannerClicked();
    }

    /**
     * The extras carry the entry's settings, such as the ad unit read by the AdMob banner.
     */
    public abstract void loadBanner(Context context, DGAdBannerCustomEvent.Listener aListener, Map<String, Object> localExtras);
}
