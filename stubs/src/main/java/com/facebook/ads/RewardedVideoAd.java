// Stand-in for Meta Audience Network (an ad service that is not rebuilt here): called members only.
// Loads from its bid (buildLoadAdConfig().withBid(payload)); shown, it logs the impression, then the video completes
// and closes (see StandInFullScreenAd).
package com.facebook.ads;

import android.content.Context;

/**
 * Here show logs the impression and, on the next main-thread turn with nothing played, reports the
 * video completed and then closed; in Audience Network these follow the user watching and closing
 * it.
 */
public class RewardedVideoAd extends StandInFullScreenAd {
    public interface RewardedVideoLoadAdConfig {
    }

    public interface RewardedVideoAdLoadConfigBuilder {
        RewardedVideoAdLoadConfigBuilder withBid(String bid);
        RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener);
        RewardedVideoLoadAdConfig build();
    }

    private static class LoadConfig implements RewardedVideoAdLoadConfigBuilder, RewardedVideoLoadAdConfig {
        private String bid;
        private RewardedVideoAdListener listener;

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return this;
        }
    }

    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId, "REWARDED_VIDEO");
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfig();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        LoadConfig loadConfig = (LoadConfig) config;
        listener = loadConfig.listener;
        load(loadConfig.bid, listener);
    }

    public boolean show() {
        RewardedVideoAdListener listener = this.listener;
        return present(listener, () -> { }, () -> {
            if (listener != null) {
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
    }
}
