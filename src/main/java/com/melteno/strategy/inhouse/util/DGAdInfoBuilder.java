/*
 * Turns an in-house adapter into the DGAdInfo record used for reporting. The record is tagged with
 * the InHouse mediation and copies the adapter's network, type, grade, price, currency and ids.
 * Revenue and its precision are derived from whether the price came from a bid.
 */
package com.melteno.strategy.inhouse.util;

import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdMedian;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;

public class DGAdInfoBuilder {
    /** The ad info of an in-house adapter: its network, price (bid or floor eCPM) and transaction id. */
    public static DGAdInfo build(DGAdAdapter adapter) {
        DGAdInfo info = new DGAdInfo();
        info.setPlatform(adapter.getPlatform());
        // The network name is the DGAdPlatform constant's name, or null when the adapter has no
        // platform.
        info.setNetworkName(adapter.getPlatform() == null ? null : adapter.getPlatform().name());
        info.setAdType(adapter.getAdType());
        info.setAdGrade(adapter.getGrade());
        info.setEcpm(adapter.getPrice());
        // Revenue per impression is the eCPM divided by 1000, so a price of 4.0 gives 0.004.
        info.setRevenue(adapter.getPrice() * 0.001d);
        // A bid price is the actual amount paid; a floor eCPM is only an estimate.
        info.setRevenuePrecision(adapter.isBidding() ? "exact" : "estimated");
        info.setCurrency(adapter.getCurrency());
        // The config's platform_id is reported as the unit id, and the network's own unit id is
        // reported separately.
        info.setUnitId(adapter.getPlatformId());
        info.setNetworkUnitId(adapter.getNetworkUnitId());
        info.setAdMedian(DGAdMedian.InHouse);
        info.setTransactionId(adapter.getTransactionId());
        info.setCreativeId(adapter.getCreativeId());
        info.setSubs(adapter.isSubs());
        return info;
    }
}
