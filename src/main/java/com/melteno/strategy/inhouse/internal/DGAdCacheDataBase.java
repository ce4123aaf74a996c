/*
 * A process-wide singleton list of loaded adapters, kept sorted by price with the highest first.
 * insert places each adapter by price, get filters by ad type into a fresh list, and remove drops
 * an adapter; the single listener hears each real insert and removal.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdType;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded in-house adapters, highest price first; its listener hears of each insert and removal.
 */
public class DGAdCacheDataBase {
    public interface Listener {
        void onCacheDidInsert(DGAdCacheDataBase dataBase, DGAdAdapter adapter);
        void onCacheDidRemove(DGAdCacheDataBase dataBase, DGAdAdapter adapter);
    }

    private static DGAdCacheDataBase sInstance;
    private final List<DGAdAdapter> mAdapters = new ArrayList<>();
    private Listener mListener;

    public static synchronized DGAdCacheDataBase getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdCacheDataBase();
        }
        return sInstance;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void insert(DGAdAdapter adapter) {
        // Duplicates, as judged by equals, are ignored and the listener is not called.
        if (mAdapters.contains(adapter)) return;
        int i = 0;
        while (i < mAdapters.size() && mAdapters.get(i).getPrice() >= adapter.getPrice()) i++;
        // Equal prices go after existing ones, for example inserting 3 into [5,3,1] gives
        // [5,3,3new,1], so earlier entries win ties.
        mAdapters.add(i, adapter);
        if (mListener != null) mListener.onCacheDidInsert(this, adapter);
    }

    /** A copy, so the caller may remove while iterating. */
    public List<DGAdAdapter> get(DGAdType adType) {
        List<DGAdAdapter> adapters = new ArrayList<>();
        for (DGAdAdapter adapter : mAdapters) {
            if (adapter.getAdType() == adType) adapters.add(adapter);
        }
        return adapters;
    }

    public void remove(DGAdAdapter adapter) {
        // The listener is told only when the adapter was actually present.
        if (mAdapters.remove(adapter) && mListener != null) mListener.onCacheDidRemove(this, adapter);
    }

    /**
     * Produces, for example, [a:2.5,b:1.0,] in price order, including the trailing comma.
     */
    public String getDescription(DGAdType adType) {
        StringBuilder description = new StringBuilder("[");
        for (DGAdAdapter adapter : get(adType)) {
            description.append(adapter.getPlatformId()).append(':').append(adapter.getPrice()).append(',');
        }
        return description.append(']').toString();
    }
}
