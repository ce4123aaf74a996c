// Stand-in for Meta Audience Network (an ad service that is not rebuilt here): called members only.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();
    void onLoggingImpression(Ad ad);
    void onRewardedVideoClosed();
}
