package com.melteno.strategy.inhouse.util;

import com.melteno.googlead.common.model.DGAdPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The in-house placements of the mediation_InHouse config: "placements" maps a placement id to its
 * network entries, each an object with "platform_id", "platform" (a DGAdPlatform name), the network
 * keys (PLACEMENT_KEY, Facebook's "platform_app_id") and optionally "ecpm", "bidding",
 * "frozen_req_nums", "frozen_ms".
 */
public class DGAdConfig {
    public static final String PLACEMENT_KEY = "platform_placement_id";
    /** The custom event's extra holding the entry's won bid (a DGAdBid, whose payload loads the ad). */
    public static final String BID_KEY = "bid";
    private static DGAdConfig sInstance;
    private final Map<String, List<Map<String, Object>>> mPlacements = new HashMap<>();
    private final Map<String, DGAdPlatform> mPlatforms = new HashMap<>();

    public static synchronized DGAdConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdConfig();
        }
        return sInstance;
    }

    public void setPlacementJSON(JSONObject json) {
        mPlacements.clear();
        mPlatforms.clear();
        JSONObject placements = json.optJSONObject("placements");
        if (placements == null) return;
        for (Iterator<String> ids = placements.keys(); ids.hasNext(); ) {
            String placementId = ids.next();
            JSONArray entries = placements.optJSONArray(placementId);
            List<Map<String, Object>> infos = new ArrayList<>();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                Map<String, Object> info = new HashMap<>();
                for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    info.put(key, entry.opt(key));
                }
                try {
                    mPlatforms.put(entry.optString("platform_id"), DGAdPlatform.valueOf(entry.optString("platform")));
                    infos.add(info);
                } catch (IllegalArgumentException e) {
                    // an entry of an unknown network is left out
                }
            }
            mPlacements.put(placementId, infos);
        }
    }

    /** The network entries of a placement, in config order; empty when the placement is unknown. */
    public List<Map<String, Object>> getPlatformInfos(String placementId) {
        List<Map<String, Object>> infos = placementId == null ? null : mPlacements.get(placementId);
        return infos == null ? new ArrayList<>() : infos;
    }

    public static DGAdPlatform getAdPlatform(String platformId) {
        return getInstance().mPlatforms.get(platformId);
    }

    /** The info key that holds a network's own unit id; null for an unknown network. */
    public static String getSdkPlacmentKey(DGAdPlatform platform) {
        return platform == null ? null : PLACEMENT_KEY;
    }
}
