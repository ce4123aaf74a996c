/*
 * Callbacks through which an in-house placement reports its ad lifecycle to the mediation layer.
 * In DGAdPlacement, a sent request fires onAdStartLoad, a load fires onPlacementRefreshed, and a
 * failure fires onPlacementDidFailToRefresh and then onPlacementLoadFailed. An ad that reaches the
 * cache fires onPlacementLoaded.
 */
package com.melteno.strategy.inhouse.listener;

import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.placement.DGAdPlacement;

public interface DGAdPlacementListener {
    /**
     * The second argument is a mediation name; DGAdPlacement always passes "InHouse".
     */
    void onAdStartLoad(DGAdType dgAdType, String dgAdMedian);
    void onPlacementDidFailToRefresh(DGAdPlacement placement, String platformId);
    void onPlacementRefreshed(DGAdPlacement placement, String platformId);
    void onPlacementRevenuePaid(DGAdPlacement placement, DGAdInfo adInfo);
    void onPlacementLoaded(DGAdPlacement placement, DGAdInfo adInfo);
    void onPlacementLoadFailed(DGAdPlacement placement, DGAdInfo adInfo);
    void onPlacementClicked(DGAdPlacement placement, DGAdInfo adInfo);
    void onPlacementDisplayed(DGAdPlacement placement, DGAdInfo adInfo);
    void onPlacementHidden(DGAdPlacement placement, DGAdInfo adInfo);
    void onPlacementDisplayFailed(DGAdPlacement placement, DGAdInfo adInfo);
    void onRewardedVideoStarted(DGAdPlacement placement, DGAdInfo adInfo);
    void onRewardedVideoPlayCompleted(DGAdPlacement placement, DGAdInfo adInfo);
    void onUserRewarded(DGAdPlacement placement, DGAdInfo adInfo, DGAdReward reward);
}
