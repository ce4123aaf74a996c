/*
 * The rewarded-video form of DGAdPlacement: it builds a DGAdRewardedVideoAdapter for each network
 * entry. It also names the router key that DGAdPlacement posts once, on its first result, so that
 * MAX rewarded loading can start.
 */
package com.melteno.strategy.inhouse.placement;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdRewardedVideoAdapter;
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener;

import java.util.Map;

public class DGAdRewardedVideoPlacement extends DGAdPlacement {
    public DGAdRewardedVideoPlacement(String placementId, DGAdPlacementListener listener) {
        super(placementId, listener, DGAdType.RewardedVideo);
    }

    @Override
    protected DGAdAdapter createAdapter(String platformId, Map<String, Object> info) {
        return new DGAdRewardedVideoAdapter(platformId, info, this);
    }

    @Override
    protected String getMaxStartRouterKey() {
        // Must match the key the MAX rewarded side listens on, or MAX never starts loading.
        return "max_rv_start_router";
    }
}
