/*
 * Holds the banner-ad tracking settings: a flag for tracking with back, and a table of count
 * thresholds mapped to step sizes, parsed from text such as "5:1,20:5". The parsed table is a
 * TreeMap, so getStep scans the keys in ascending order. It returns the step of the first key that
 * is not below the given count, and returns 10 when no table is set or no key is large enough.
 */
package com.melteno.analytics.thinkingdata.banner;

import android.util.Log;

import com.melteno.common.AppContext;

import java.util.Map;
import java.util.TreeMap;

public class BannerAdConfig {
    private boolean needTrackWithBack = true;
    private Map<Integer, Integer> timeWindowMap = null;

    public BannerAdConfig setNeedTrackWithBack(boolean isNeed) {
        this.needTrackWithBack = isNeed;
        return this;
    }

    /**
     * In debug builds, a malformed pair makes parsePairs throw. The exception is caught and logged
     * here, so the previous table stays in place. In other builds, bad pairs are skipped and the
     * valid ones are kept.
     */
    public BannerAdConfig setTimeWindows(String windows) {
        try {
            this.timeWindowMap = parsePairs(windows);
        } catch (Exception e) {
            Log.e("AnalyticsThinkingData", "setTimeWindowList error: " + e.getLocalizedMessage());
        }
        return this;
    }

    public boolean isNeedTrackWithBack() {
        return needTrackWithBack;
    }

    /**
     * With "5:1,20:5": times 3 gives 1, times 12 gives 5, and times 30 gives 10. An empty table
     * also gives 10.
     */
    public int getStep(int times) {
        if (timeWindowMap == null) return 10;
        for (Map.Entry<Integer, Integer> entry : timeWindowMap.entrySet()) {
            if (times <= entry.getKey()) {
                return entry.getValue();
            }
        }
        return 10;
    }

    private static Map<Integer, Integer> parsePairs(String input) {
        Map<Integer, Integer> resultMap = new TreeMap<>();

        if (input == null || input.trim().isEmpty()) {
            return resultMap;
        }

        // Both ASCII and full-width commas and colons are accepted as separators.
        String[] pairs = input.split("[,，]");

        for (String pair : pairs) {
            if (pair.trim().isEmpty()) continue;
            String[] kv = pair.split("[:：]");

            if (kv.length < 2 && AppContext.getInstance().isDebug()) {
                throw new IllegalArgumentException("无效的键值对格式: " + pair);
            }
            // Any part after the second colon, as in "1:2:3", is ignored. When a key appears
            // twice, the later pair overwrites the earlier one.
            if (kv.length < 2) continue;

            try {
                int key = Integer.parseInt(kv[0].trim());
                int value = Integer.parseInt(kv[1].trim());
                resultMap.put(key, value);
            } catch (NumberFormatException e) {
                if (AppContext.getInstance().isDebug()) {
                    throw new IllegalArgumentException("键或值不是有效整数: " + pair, e);
                }
            }
        }

        return resultMap;
    }
}
