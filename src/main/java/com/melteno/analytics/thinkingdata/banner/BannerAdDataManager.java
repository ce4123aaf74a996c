/*
 * Keeps one process-wide list of banner revenue, with one entry per distinct mediation, platform,
 * unit and unit id. After every change, the whole list is written to user preferences as JSON, so
 * the totals survive restarts. The constructor restores that JSON, addAdData merges into the list
 * or appends to it, getData exports it, and reset empties both the list and the stored key.
 */
package com.melteno.analytics.thinkingdata.banner;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class BannerAdDataManager {
    private final String TAG = "AnalyticsThinkingData";
    private final String KEY = "melteno.analytics.thinkingdata.banner.BannerAdDataManager.banner_revenue";
    private List<BannerAdData> adList;
    private final Gson gson = new Gson();

    /**
     * Corrupt stored JSON throws in debug builds. In other builds it is logged, and the manager
     * starts with an empty list.
     */
    private BannerAdDataManager() {
        String strValue = UserPrefs.getStringForKey(KEY, "");
        if (!TextUtils.isEmpty(strValue)) {
            Type listType  = new TypeToken<List<BannerAdData>>() {}.getType();
            try {
                adList = gson.fromJson(strValue, listType);
            } catch (JsonSyntaxException e) {
                if (AppContext.getInstance().isDebug()) {
                    throw new RuntimeException(e);
                }
                Log.e(TAG, "BannerAdDataManager: " + e);
            }
        }
        // Guarantees that adList is non-null after construction, even when nothing was stored or
        // parsing failed.
        if (adList == null) {
            adList = new ArrayList<>();
        }
    }

    /**
     * The instance is created once, on the first call, through JVM class initialization of the
     * holder class.
     */
    public static BannerAdDataManager shared() {
        return BannerAdDataManagerStatic.INSTANCE;
    }

    /**
     * Revenue is added to the first entry whose four identifying strings all match; if none match,
     * a new entry is appended. The full list is persisted after either path.
     */
    public void addAdData(double revenue, String mediation, String platform, String unit, String unitId) {
        boolean hasData = false;
        for (BannerAdData item : adList) {
            if (item.getMediation().equals(mediation) && item.getPlatform().equals(platform)
                    && item.getUnit().equals(unit) && item.getUnitId().equals(unitId)) {
                item.addRevenue(revenue);
                hasData = true;
                break;
            }
        }
        if (!hasData) {
            adList.add(new BannerAdData(revenue, mediation, platform, unit, unitId));
        }
        updateCacheData();
    }

    /**
     * Sums the per-entry counts and returns 0 for an empty list.
     */
    public int getTotalTimes() {
        int times = 0;
        for (BannerAdData item : adList) {
            times += item.getTimes();
        }
        return times;
    }

    /**
     * Returns an empty string, not "[]", when there is nothing to report.
     */
    public String getData() {
        if (adList == null || adList.isEmpty()) return "";
        return gson.toJson(adList);
    }

    public void reset() {
        adList.clear(); updateCacheData();
    }

    /**
     * An empty list removes the key instead of storing "[]". The next constructor therefore finds
     * nothing to parse. apply() writes to disk asynchronously.
     */
    private void updateCacheData() {
        if (adList == null || adList.isEmpty()) {
            SharedPreferences.Editor editor = UserPrefs.getSharedPreferences().edit();
            editor.remove(KEY);
            editor.apply();
        } else {
            UserPrefs.setStringForKey(KEY, gson.toJson(adList));
        }
    }

    private static class BannerAdDataManagerStatic {
        private static final BannerAdDataManager INSTANCE = new BannerAdDataManager();
    }

}
