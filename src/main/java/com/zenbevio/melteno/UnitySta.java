/*
 * Keeps per-install usage and ad statistics in UserPrefs: activation time and version, daily open
 * counts, active days, accumulated ad revenue and counts of full-screen ad impressions by grade.
 * onAppOpen has to run at each launch before the rest. It records the launch time and version,
 * writes the activation record on the first launch, and registers with DGAdMediationManager so
 * that revenue callbacks reach onAdRevenue and displayed full-screen ads reach addAdCount. Those
 * two methods update the stored totals and notify the Listener set registered through addListener;
 * setCountryCode notifies the same set of country changes. The getters read the stored values back
 * and derive day counts from the activation timestamp.
 */
package com.zenbevio.melteno;

import com.melteno.common.AppContext;
import com.melteno.common.DGLog;
import com.melteno.common.Event;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.DateUtil;
import com.melteno.common.util.StringUtil;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.listener.DGAdManagerListener;
import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;

import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏运营数据统计.
 */
public class UnitySta {
    private static final String TAG = "GrowthSdk-Core";

    public interface Listener {
        void onCountryCodeDidChange(String countryCode);
        void onAdCountDidChange();
        void onAdRevenueDidChange(double revenue);
    }

    //少于多少天启动的用户使用广告估值统计
    private static final int nAdRevenueDays = 2;

    /**
     * Off by default, so no ad revenue is stored until setAdRevenueEnabled(true) is called.
     */
    private static boolean sAdRevenueEnabled = false;

    /**
     * Number of leading days since activation for which onAdRevenue also keeps a per-day total;
     * with 2, only days 0 and 1 get their own total.
     */
    private static int sAdRevenueDays = 2;

    private static final Event<Listener> event = new Event<>();

    public static void addListener(Listener listener) {
        event.addListener(listener);
    }

    public static void removeListener(Listener listener) {
        event.removeListener(listener);
    }

    /**
     * Set by onAppOpen and reads false before that call.
     */
    private static boolean firstOpen = false;

    public static boolean isFirstOpen() {
        return firstOpen;
    }

    public static boolean isFirstInstall() {
        // Compares against the version that onAppOpen stores in app_versionCode, so the result is
        // only meaningful after onAppOpen has run.
        return getAppActivateVersionCode() == app_versionCode;
    }

    public static boolean isAdRevenueEnabled() {
        return sAdRevenueEnabled;
    }
    public static void setAdRevenueEnabled(boolean e) {
        UnitySta.sAdRevenueEnabled = e;
    }

    public static int getAdRevenueDays() {
        return UnitySta.sAdRevenueDays;
    }
    public static void setAdRevenueDays(int days) {
        UnitySta.sAdRevenueDays =  days;
    }

    // 解析token中的id
    public static int getTokenId(String tokenId) {
        // Expects a JSON object string, for example {"id":7} gives 7; input that fails to parse,
        // lacks an id field or has a non-integer id gives -1.
        try {
            JSONObject jsonObject = new JSONObject(tokenId);
            if (jsonObject.has("id")) {
                return jsonObject.getInt("id");
            }
        } catch (JSONException ignored) {
        }
        return -1;
    }
    // 应用激活时间
    private static final String kAppActivateTime = "device_activate_time";
    // 激活时的应用版本号
    private static final String kAppActivateVersionCode = "device_activate_version_code";

    private static final String kAppActivateVersionName = "device_activate_version_name";

    // 启动次数
    private static final String kAppOpens = "app_opens";
    // 上次启动的时间
    private static final String kAppLastOpenTime = "app_last_open_time";
    // 总共活跃天数
    private static final String kAppTotalDays = "app_total_days";

    /**
     * 获取应用激活时间.
     *
     * @return 用户激活以后的日期.
     */
    public static long getAppActivateTime() {
        // Stored as a double, where 0 means not yet activated; in that case the current time is
        // returned, which makes getAppOpenDays return 0.
        long d =  (long) UserPrefs.getDoubleForKey(kAppActivateTime, 0.0);
        if (d > 0) {
            return d;
        }
        return System.currentTimeMillis();
    }

    /**
     * 获取应用激活时的版本号.
     *
     * @return 激活时的版本号.
     */
    public static int getAppActivateVersionCode() {
        return UserPrefs.getIntegerForKey(kAppActivateVersionCode, 0);
    }

    public static String getAppActivateVersionName() {
        return UserPrefs.getStringForKey(kAppActivateVersionName, "");
    }

    /**
     * 获取应用启动天数.
     *
     * @return 激活到现在的天数.
     */
    public static int getAppOpenDays() {
        long currentTime = System.currentTimeMillis();
        long activateTime = getAppActivateTime();
        // If the clock is set before the activation time, the result is 0 instead of a negative
        // day.
        if (currentTime < activateTime) {
            return 0;
        }

        // Counts whole 24-hour periods since activation, not calendar days: activating at 23:00
        // and opening at 01:00 the next day gives 0, while 36 hours later gives 1.
        return (int) ((currentTime - activateTime) / 86400000);
    }

    /**
     * 获取应用的总启动天数
     * 挂飞机 或者手机时间推到套后面 需要修正
     *
     * @return 累计天数
     */
    public static int getAppTotalDays() {
        long now = System.currentTimeMillis();
        int appOpenDays = getAppOpenDays();
        long appActivateTime = getAppActivateTime();
        // When no last open is stored this defaults to now, so on the first call the last-open
        // index matches today's and no day is added.
        long lastOpenTime = UserPrefs.getLongForKey(kAppLastOpenTime, now);
        // If the clock is behind the activation time, or the last open predates it, 1 is returned
        // and the stored values are left unchanged.
        if (now < appActivateTime || lastOpenTime < appActivateTime) {
            return 1;
        }

        // Day index of the last recorded open. Example: last open 10 hours after activation (index
        // 0) and now 50 hours after it (index 2); 0 < 2, so the stored total goes from 1 to 2.
        int changeSys = (int) ((lastOpenTime - appActivateTime) / 86400000);

        int totalDays = UserPrefs.getIntegerForKey(kAppTotalDays, 1);
        if (changeSys < appOpenDays) {
            totalDays += 1;
            UserPrefs.setIntegerForKey(kAppTotalDays, totalDays);
        }

        // The last open time only moves forward: after the clock is set back it stays where it
        // was, and no day is added until the day index passes it again.
        if (lastOpenTime < now || !UserPrefs.contains(kAppLastOpenTime)) {
            UserPrefs.setLongForKey(kAppLastOpenTime, now);
        }

        return totalDays;
    }

    /**
     * 返回当前天的应用打开次数.
     *
     * @return 当前天的应用打开次数.
     */
    public static int getAppOpenTimesDaily() {
        // Reads the counter that onAppOpen increments through the daily UserPrefs helpers.
        return UserPrefs.getIntegerForKeyDaily(kAppOpens, 0);
    }

    private static long app_launch_time = 0;

    public static long getAppLaunchTime() {
        return app_launch_time;
    }

    private static int app_versionCode = 0;

    /**
     * 应用启动.
     */
    public static void onAppOpen(String versionName, int versionCode) {
        // isFirstInstall and getAppLaunchTime read these statics, so both depend on this call.
        app_versionCode = versionCode;
        app_launch_time = System.currentTimeMillis();     // 记录启动时间
        // 初次启动
        if (UserPrefs.getDoubleForKey(kAppActivateTime, 0) == 0) {
            // A zero activation time marks the first launch; here the activation time, version
            // code and version name are written together once and are not rewritten on later
            // launches.
            firstOpen = true;
            UserPrefs.setDoubleForKey(kAppActivateTime, app_launch_time);
            UserPrefs.setIntegerForKey(kAppActivateVersionCode, app_versionCode);
            UserPrefs.setStringForKey(kAppActivateVersionName, versionName);
        }
        else {
            firstOpen = false;
            //兼容老版本
            if (getAppActivateVersionCode() == 0) {
                // An install that has an activation time but no stored version code gets
                // versionCode - 1 (for example 41 when running 42), which keeps isFirstInstall
                // false for it.
                UserPrefs.setIntegerForKey(kAppActivateVersionCode, versionCode - 1);
            }
        }

        // Counts this launch toward the daily open counter.
        UserPrefs.addIntegerForKeyDaily(kAppOpens, 1);

        // Each revenue callback goes to onAdRevenue, which stores nothing unless revenue tracking
        // is enabled.
        DGAdMediationManager.INSTANCE.addAdRevenueListener(adInfo -> {
            DGLog.d(TAG, "onAdRevenuePaid");
            onAdRevenue(adInfo);
        });

        DGAdMediationManager.INSTANCE.addAdManagerListener(new DGAdManagerListener() {


            @Override
            public void onAdStartLoad(DGAdType adType, String s) {

            }

            @Override
            public void onAdLoaded(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdLoadFailed(String s, String s1) {

            }

            @Override
            public void onAdDisplayed(DGAdInfo dgAdInfo) {
                // Only full-screen ad types are counted; other display events, and the other
                // callbacks of this listener, change nothing.
                if (dgAdInfo.getAdType().isFullScreenAd()) {
                    addAdCount(dgAdInfo.getAdType(), dgAdInfo.getAdGrade());
                }
            }

            @Override
            public void onAdDisplayFailed(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdClicked(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onAdHidden(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onUserRewarded(DGAdInfo dgAdInfo, DGAdReward dgAdReward) {

            }

            @Override
            public void onSdkInitStart(String s) {

            }

            @Override
            public void onSdkInitComplete(String s) {

            }

            @Override
            public void onBidResponse(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onBidResponseFailure(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onRewardedVideoStarted(DGAdInfo dgAdInfo) {

            }

            @Override
            public void onRewardedVideoCompleted(DGAdInfo dgAdInfo) {

            }
        });

        // The log line calls getAppTotalDays, which also updates the stored active-day total;
        // activation days are shown counting from 1.
        if (AppContext.getInstance().isEnableLog()) {
            DGLog.i(TAG, StringUtil.format("app 当前版本号:%s (%d) 安装日期 %s 首次安装版本号:%s (%d) 激活天数:%d 累计天数:%d",
                    versionName, versionCode, DateUtil.formatDate(getAppActivateTime()), getAppActivateVersionName(),
                    getAppActivateVersionCode(), getAppOpenDays() + 1, getAppTotalDays()));
        }
    }

    /**
     * 获取用户所在国家代码.
     *
     * @return 用户所在国家代码.
     */
    public static String getCountryCode() {
        // Returns an empty string until setCountryCode stores a value.
        return UserPrefs.getStringForKey(KCountryCode, "");
    }

    // 国家代码
    private static final String KCountryCode = "countryCode";

    public static void setCountryCode(String countryCode) {
        DGLog.d(TAG, StringUtil.format("setCountryCode:%s", countryCode));

        // countryCode must not be null because equals is called on it; listeners are notified even
        // when the value is unchanged and nothing is written.
        if (!countryCode.equals(getCountryCode())) {
            UserPrefs.setStringForKey(KCountryCode, countryCode);
        }

        event.notifyListeners(listener -> {
            listener.onCountryCodeDidChange(countryCode);
        });
    }

    private static final String kAdRevenue = "ad_revenue";
    private static final String kAdRevenueFormat = "ad_revenue_%d";


    /**
     * 获取当前的广告估值.
     *
     * @return 当前的广告估值
     */
    public static double getAdRevenue() {
        // Lifetime sum of every revenue value added while tracking was enabled.
        return UserPrefs.getDoubleForKey(kAdRevenue, 0);
    }

    public static double getAdRevenueOnDay(int day) {
        // Per-day key such as ad_revenue_0; days that were never tracked read 0.
        return UserPrefs.getDoubleForKey(String.format(Locale.US, kAdRevenueFormat, day), 0);
    }

    public static double getAdRevenuesToDay(int day) {
        double revenue = 0;
        // Sums days 0 through day - 1: day 2 adds ad_revenue_0 and ad_revenue_1, and day 0 or less
        // gives 0.
        for (int i = 0; i < day; i++) {
            revenue += getAdRevenueOnDay(i);
        }

        return revenue;
    }

    // fs:全屏广告总展示次数 rv:激励视频广告展示次数 h:高价值 m:中价值
    public static final String kAllFsCount = "interstitial_all_count";

    public static final String kAllRvCount = "rewardedVideo_all_count";

    public static final String kHighFsCount = "interstitial_high_count";

    public static final String kHighRvCount = "rewardedVideo_high_count";

    public static final String kMiddleFsCount = "interstitial_middle_count";

    public static final String kMiddleRvCount = "rewardedVideo_middle_count";

    /**
     * Interstitial plus rewarded-video impressions; getHighAdCount and getMiddleAdCount add the
     * same two categories.
     */
    public static int getAllAdCount() {
        return UserPrefs.getIntegerForKey(kAllFsCount, 0)
                + UserPrefs.getIntegerForKey(kAllRvCount, 0);
    }

    public static int getHighAdCount() {
        return UserPrefs.getIntegerForKey(kHighFsCount, 0)
                + UserPrefs.getIntegerForKey(kHighRvCount, 0);
    }

    /**
     * Includes High impressions too, since addAdCount raises the middle counter for both High and
     * Middle.
     */
    public static int getMiddleAdCount() {
        return UserPrefs.getIntegerForKey(kMiddleFsCount, 0)
                + UserPrefs.getIntegerForKey(kMiddleRvCount, 0);
    }

    public static int getFsAdCount() {
        return UserPrefs.getIntegerForKey(kAllFsCount, 0);
    }

    //region ad

    private static void onAdRevenue(DGAdInfo adInfo) {
        // When disabled nothing is stored, not even the total, and listeners are not told.
        // An impression without a revenue value adds nothing.
        if (!isAdRevenueEnabled() || adInfo.getRevenue() == null) return;

        double rev = adInfo.getRevenue();
        // Adds this impression's revenue to the lifetime total, for example a stored 0.012 plus
        // 0.003 saves 0.015.
        double revenue = UserPrefs.getDoubleForKey(kAdRevenue, 0) + rev;
        UserPrefs.setDoubleForKey(kAdRevenue, revenue);

        // Also adds to the bucket for the current day index while that index is below
        // getAdRevenueDays(); with the default of 2, revenue from day 2 on reaches only the total.
        int d = getAppOpenDays();
        if (d < getAdRevenueDays()) {
            String key = String.format(Locale.US, kAdRevenueFormat, d);
            double r = UserPrefs.getDoubleForKey(key, 0) + rev;
            UserPrefs.setDoubleForKey(key, r);
        }
        DGLog.d(TAG, StringUtil.format("累计广告收入:%f", revenue));
        // Listeners receive the new lifetime total, not this impression's amount.
        event.notifyListeners(listener -> listener.onAdRevenueDidChange(revenue));
    }

    private static void addAdCount(DGAdType adType, DGAdGrade grade) {
        DGAdGrade localAdGrade = grade;
        // Debug builds log the grade that the counters below will use.
        if (AppContext.getInstance().isDebug()) {
            int randomRate = new Random().nextInt(100);
            if (Objects.equals(adType, "rewardedvideo")) {
                if (randomRate < 50) {
                    localAdGrade = DGAdGrade.High;
                } else {
                    localAdGrade = DGAdGrade.Middle;
                }
            } else if (Objects.equals(adType, "fullscreen")){
                if (randomRate <= 33) {
                    localAdGrade = DGAdGrade.High;
                } else if (randomRate <= 66) {
                    localAdGrade = DGAdGrade.Middle;
                } else if (randomRate <= 99) {
                    localAdGrade = DGAdGrade.Low;
                }
            }

            if (localAdGrade == DGAdGrade.High) {
                DGLog.i(TAG, StringUtil.format("广告类型：%s High", adType));
            }

            if (localAdGrade == DGAdGrade.Middle) {
                DGLog.i(TAG, StringUtil.format("广告类型：%s Middle", adType));
            }

            if (localAdGrade == DGAdGrade.Low) {
                DGLog.i(TAG, StringUtil.format("广告类型：%s Low", adType));
            }
        }


        // Only Interstitial and RewardedVideo raise counters; any other type still reaches the
        // listener notification at the end.
        if (adType == DGAdType.Interstitial) {
            int all = UserPrefs.getIntegerForKey(kAllFsCount, 0);
            all += 1;
            UserPrefs.setIntegerForKey(kAllFsCount, all);

            // A High impression raises both the high and the middle counters, so the middle count
            // means Middle or better; Low raises only the all counter.
            if (localAdGrade == DGAdGrade.High) {
                int high = UserPrefs.getIntegerForKey(kHighFsCount, 0);
                high += 1;
                UserPrefs.setIntegerForKey(kHighFsCount, high);

                int middle = UserPrefs.getIntegerForKey(kMiddleFsCount, 0);
                middle += 1;
                UserPrefs.setIntegerForKey(kMiddleFsCount, middle);
            } else if (localAdGrade == DGAdGrade.Middle) {
                int middle = UserPrefs.getIntegerForKey(kMiddleFsCount, 0);
                middle += 1;
                UserPrefs.setIntegerForKey(kMiddleFsCount, middle);
            }
        } else if (adType == DGAdType.RewardedVideo) {
            int all = UserPrefs.getIntegerForKey(kAllRvCount, 0);
            all += 1;
            UserPrefs.setIntegerForKey(kAllRvCount, all);

            // Rewarded videos use the same tiers, so High also counts toward middle.
            if (localAdGrade == DGAdGrade.High) {
                int high = UserPrefs.getIntegerForKey(kHighRvCount, 0);
                high += 1;
                UserPrefs.setIntegerForKey(kHighRvCount, high);

                int middle = UserPrefs.getIntegerForKey(kMiddleRvCount, 0);
                middle += 1;
                UserPrefs.setIntegerForKey(kMiddleRvCount, middle);
            } else if (localAdGrade == DGAdGrade.Middle) {
                int middle = UserPrefs.getIntegerForKey(kMiddleRvCount, 0);
                middle += 1;
                UserPrefs.setIntegerForKey(kMiddleRvCount, middle);
            }
        }

        // The logged counters are read again from UserPrefs after the updates above.
        if (AppContext.getInstance().isEnableLog()) {
            DGLog.d(TAG, StringUtil.format("广告展示次数更新:fs=%d,高fs=%d,中fs=%d,rv=%d,高rv=%d,中rv=%d",
                    UserPrefs.getIntegerForKey(kAllFsCount, 0),
                    UserPrefs.getIntegerForKey(kHighFsCount, 0),
                    UserPrefs.getIntegerForKey(kMiddleFsCount, 0),
                    UserPrefs.getIntegerForKey(kAllRvCount, 0),
                    UserPrefs.getIntegerForKey(kHighRvCount, 0),
                    UserPrefs.getIntegerForKey(kMiddleRvCount, 0)
            ));
        }

        // Listeners get no payload and have to call the getters for the new counts.
        event.notifyListeners(listener -> {
            listener.onAdCountDidChange();
        });
    }

    //endregion
}
