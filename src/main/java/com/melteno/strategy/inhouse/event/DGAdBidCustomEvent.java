package com.melteno.strategy.inhouse.event;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.strategy.inhouse.bidding.DGAdBid;

import java.util.Map;

/**
 * Base of a network's bidding event: asks the network for a bid and tells it whether it won.
 */
public abstract class DGAdBidCustomEvent extends DGAdCustomEvent {
    public interface Listener {
        void handleBidResponse(DGAdBid bid);
        void handleBidResponseFailure(String error);
    }

    public abstract void loadBid(Context context, DGAdType adType, Listener listener, Map<String, Object> info);
    public abstract void notifyWin();
    public abstract void notifyLoss();
}
