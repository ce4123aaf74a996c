/*
 * Loads and shows an Audience Network interstitial for one in-house entry and relays the SDK's
 * callbacks to the DGAd listener. loadInterstitial checks the entry through prepare, reads the
 * placement id and won bid from localExtras, and loads with the bid payload. show sets mShowing,
 * so SDK errors after that point are reported as show failures. onInvalidate destroys the ad and
 * drops the listener. prepare and toErrorCode are package-level statics that FacebookRewardedVideo
 * also uses.
 */
package com.melteno.strategy.inhouse.adapter.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.melteno.common.AppContext;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.melteno.strategy.inhouse.event.DGAdInterstitialCustomEvent;
import com.melteno.strategy.inhouse.facebook.DGFacebook;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.Map;

/**
 * Audience Network interstitial custom event: loads the entry's placement from its won bid's payload;
 * its revenue is the bid price.
 */
public class FacebookInterstitial extends DGAdInterstitialCustomEvent {
    /**
     * Null before a load and after onInvalidate; isReady and show both test it.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * The bid whose payload was loaded; its price becomes the revenue reported on impression. When
     * it is null, the load carries no bid and no revenue is reported.
     */
    private DGAdBid mBid;
    /**
     * Set when show is called and never cleared, so later errors count as show failures rather
     * than load failures.
     */
    private boolean mShowing;

    /**
     * Maps the SDK error codes to DGAdErrorCode; any code not listed becomes INTERNAL_ERROR.
     */
    static DGAdErrorCode toErrorCode(AdError error) {
        switch (error.getErrorCode()) {
            case AdError.NO_FILL_ERROR_CODE: return DGAdErrorCode.NO_FILL;
            case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE: return DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR;
            case AdError.NETWORK_ERROR_CODE: return DGAdErrorCode.NO_CONNECTION;
            case AdError.SERVER_ERROR_CODE: return DGAdErrorCode.SERVER_ERROR;
            default: return DGAdErrorCode.INTERNAL_ERROR;
        }
    }

    /**
     * Starts the Audience Network SDK once and gives the context to make the ad with: the game's activity, where it
     * shows. Null (after posting onInvalid) when the entry's ids are not valid.
     */
    static Context prepare(Context context, DGAdType adType, Map<String, Object> localExtras, Runnable onInvalid) {
        // An invalid entry is reported through a post to the main thread, so the failure callback
        // runs after this method has returned null, not inside the load call.
        if (!DGFacebook.isValid(adType, localExtras)) {
            DGAdHandler.INSTANCE.postInMain(onInvalid, 0);
            return null;
        }
        // Initializing only when the SDK is not yet initialized keeps repeated loads from starting
        // it again.
        if (!AudienceNetworkAds.isInitialized(context)) AudienceNetworkAds.initialize(context);
        // Prefers the current activity from AppContext and falls back to the given context when no
        // activity is set.
        Activity activity = AppContext.getInstance().getActivity();
        return activity != null ? activity : context;
    }

    @Override
    public void loadInterstitial(Context context, Listener aListener, Map<String, Object> localExtras) {
        // Set before prepare so the listener is in place for the posted invalid-entry callback and
        // for every SDK callback that reads getAdListener.
        setAdListener(aListener);
        Context adContext = prepare(context, DGAdType.Interstitial, localExtras, () -> aListener.onInterstitialLoadFailure(DGAdErrorCode.INTERNAL_ERROR));
        if (adContext == null) return;
        String placementId = (String) localExtras.get(DGFacebook.PLACEMENT_ID_KEY);
        mBid = (DGAdBid) localExtras.get(DGAdConfig.BID_KEY);
        mInterstitialAd = new InterstitialAd(adContext, placementId);
        // A null bid loads without a bid payload.
        mInterstitialAd.loadAd(mInterstitialAd.buildLoadAdConfig()
                .withBid(mBid == null ? null : mBid.getPayload())
                .withAdListener(new InterstitialAdListener() {
                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (getAdListener() != null) getAdListener().onInterstitialLoadSuccess(placementId, DGAdPlatform.Facebook);
                    }

                    @Override
                    public void onError(Ad ad, AdError error) {
                        if (getAdListener() == null) return;
                        // mShowing decides which failure the listener receives.
                        if (mShowing) getAdListener().onInterstitialShowFailure(toErrorCode(error));
                        else getAdListener().onInterstitialLoadFailure(toErrorCode(error));
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        if (getAdListener() != null) getAdListener().onInterstitialShown();
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // The bid price is scaled by 0.001, so a price of 2500 reports 2.5 in the
                        // bid's currency. Nothing is reported when there is no bid.
                        if (getAdListener() != null && mBid != null) getAdListener().onRevenuePaid(mBid.getPrice() * 0.001d, mBid.getCurrency());
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        if (getAdListener() != null) getAdListener().onInterstitialClicked();
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        if (getAdListener() != null) getAdListener().onInterstitialClosed();
                    }
                })
                .build());
    }

    @Override
    public boolean isReady() {
        // True only while an ad is loaded and not invalidated by the SDK; always false after
        // onInvalidate, because the ad is null.
        return mInterstitialAd != null && mInterstitialAd.isAdLoaded() && !mInterstitialAd.isAdInvalidated();
    }

    @Override
    public void show() {
        mShowing = true;
        // Short-circuit order matters: the ad's show() runs only when isReady holds. A not-ready
        // ad and a false return from show() both report INTERNAL_ERROR.
        if ((!isReady() || !mInterstitialAd.show()) && getAdListener() != null) {
            getAdListener().onInterstitialShowFailure(DGAdErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onInvalidate() {
        // Destroys the SDK ad and then clears the listener, so late SDK callbacks, which all check
        // getAdListener for null, reach nobody.
        if (mInterstitialAd != null) mInterstitialAd.destroy();
        mInterstitialAd = null;
        mBid = null;
        setAdListener(null);
    }
}
