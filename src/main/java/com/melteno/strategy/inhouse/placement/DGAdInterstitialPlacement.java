/*
 * The interstitial form of DGAdPlacement: it builds a DGAdInterstitialAdapter for each network
 * entry. It also names the router key that DGAdPlacement posts once, on its first result, so that
 * MAX interstitial loading can start.
 */
package com.melteno.strategy.inhouse.placement;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.internal.DGAdInterstitialAdapter;
import com.melteno.strategy.inhouse.listener.DGAdPlacementListener;

import java.util.Map;

public class DGAdInterstitialPlacement extends DGAdPlacement {
    public DGAdInterstitialPlacement(String placementId, DGAdPlacementListener listener) {
        super(placementId, listener, DGAdType.Interstitial);
    }

    @Override
    protected DGAdAdapter createAdapter(String platformId, Map<String, Object> info) {
        return new DGAdInterstitialAdapter(platformId, info, this);
    }

    @Override
    protected String getMaxStartRouterKey() {
        // Must match the key the MAX interstitial side listens on, or MAX never starts loading.
        return "max_fs_start_router";
    }
}
