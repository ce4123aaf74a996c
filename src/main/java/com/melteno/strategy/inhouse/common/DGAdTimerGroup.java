package com.melteno.strategy.inhouse.common;

import java.util.TreeSet;

/**
 * Staggers the schedules of the request managers: each takes the lowest free index and starts
 * STAGGER_MS times its index from now, so their ticks don't fall together.
 */
public class DGAdTimerGroup {
    private static final long STAGGER_MS = 100;
    private static DGAdTimerGroup sInstance;
    private final TreeSet<Integer> mIndexes = new TreeSet<>();

    public static synchronized DGAdTimerGroup getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdTimerGroup();
        }
        return sInstance;
    }

    public synchronized int addIndex() {
        int index = 0;
        while (mIndexes.contains(index)) index++;
        mIndexes.add(index);
        return index;
    }

    public long delayMsFromNowByIndex(int index) {
        return index * STAGGER_MS;
    }

    public synchronized void removeIndex(int index) {
        mIndexes.remove(index);
    }
}
