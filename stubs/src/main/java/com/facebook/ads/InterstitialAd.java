// Stand-in for Meta Audience Network (an ad service that is not rebuilt here): called members only.
// Loads from its bid (buildLoadAdConfig().withBid(payload)); shown, it is displayed and logs the impression, then is
// dismissed (see StandInFullScreenAd).
package com.facebook.ads;

import android.content.Context;

/**
 * Here show displays the ad, logs its impression and dismisses it by itself on the next
 * main-thread turn with no user action; Audience Network's interstitial stays until the user
 * closes it.
 */
public class InterstitialAd extends StandInFullScreenAd {
    public interface InterstitialLoadAdConfig {
    }

    public interface InterstitialAdLoadConfigBuilder {
        InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener);
        InterstitialAdLoadConfigBuilder withBid(String bid);
        InterstitialLoadAdConfig build();
    }

    private static class LoadConfig implements InterstitialAdLoadConfigBuilder, InterstitialLoadAdConfig {
        private String bid;
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return this;
        }
    }

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId, "INTERSTITIAL");
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfig();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        LoadConfig loadConfig = (LoadConfig) config;
        listener = loadConfig.listener;
        load(loadConfig.bid, listener);
    }

    public boolean show() {
        InterstitialAdListener listener = this.listener;
        return present(listener, () -> {
            if (listener != null) listener.onInterstitialDisplayed(this);
        }, () -> {
            if (listener != null) listener.onInterstitialDismissed(this);
        });
    }
}
