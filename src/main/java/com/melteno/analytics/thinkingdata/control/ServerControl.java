/*
 * Decides tracking from a server-delivered configuration. On the first isOn call, each rule
 * already in effect is scored against the device's user tag, country and app version. The best
 * rule is kept, its sampling outcome is reported as a global event, and the listener is notified.
 * Each event type is then sampled by comparing the type's rate, capped by a rate that depends on
 * install day, against a hash of the device UUID. Whitelisted account or device ids bypass every
 * check.
 */
package com.melteno.analytics.thinkingdata.control;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.melteno.analytics.thinkingdata.Info;
import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.control.config.ServerConfiguration;
import com.melteno.analytics.thinkingdata.control.config.rule.AppVersion;
import com.melteno.analytics.thinkingdata.control.config.rule.EventTypeConfig;
import com.melteno.analytics.thinkingdata.control.config.rule.Rule;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.common.util.DeviceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 埋点开关管理类，服务端实现
 */
@SuppressWarnings("UnusedDeclaration")
public class ServerControl implements IRateControl {

    private final static String TA_USER_ENABLED_KEY = "TA_USER_ENABLED";
    /**
     * Maps each event type to its sampling decision. It is filled once, from the selected rule.
     */
    private final Map<String, Boolean> eventOnMap = new HashMap<>();

    private ServerConfiguration config = null;

    private Rule rule = null;
    private RateControlListener listener = null;
    /**
     * Null until the first isOn call. If userEnable runs first, it sets this value, so rule
     * selection never runs and rule stays null.
     */
    private Boolean isTAOn = null;
    /**
     * The UUID hash, computed once and reused, so every event type for this instance is judged
     * against the same value.
     */
    private Integer hashModNumber = null;

    private String ta_user_enabled_key = "";

    private TALabel label = TALabel.DEFAULT;

    public ServerControl(TALabel label, ServerConfiguration config, RateControlListener listener) {
        this.label = label;
        this.config = config;
        this.listener = listener;
        initKey(label);
    }

    @Override
    public boolean isOn() {
        // Rule selection happens only once per instance. Tracking is on exactly when some rule was
        // selected.
        if (isTAOn == null) {
            globalSampling();
            isTAOn = rule != null;
            if (rule != null) {
                createMatchParams();
            }
        }
        // The whitelist is checked on every call and is not cached.
        return isTAOn || isWhitelistUser();
    }

    @Override
    public boolean isEventOnWithName(String eventName) {
        return true;
    }

    @Override
    public boolean isEventOnWithType(String type) {
        if (isWhitelistUser())
            return true;
        // The map is built only once a rule exists. Types the rule does not list, including every
        // type when no rule exists, return false.
        if (eventOnMap.isEmpty() && rule != null) {
            for (EventTypeConfig eventTypeConfig : rule.getEventType()) {
                eventOnMap.put(eventTypeConfig.getType(), isTrackingWithLc(eventTypeConfig.getRate()));
            }
        }
        return eventOnMap.containsKey(type) && Boolean.TRUE.equals(eventOnMap.get(type));
    }

    @Override
    public boolean isUserEnabled() {
        return UserPrefs.getBoolForKey(ta_user_enabled_key, true);
    }

    @Override
    public void userEnable(boolean enabled) {
        isTAOn = enabled;
        UserPrefs.setBoolForKey(ta_user_enabled_key, isTAOn);
    }

    @Override
    public String getEventType(String eventName) {
        // The first event-type config that lists the event decides its type. "biz" is the fallback
        // when no rule exists or no config lists the event.
        if (rule == null)
            return "biz";
        for (EventTypeConfig eventTypeConfig : rule.getEventType()) {
            if (eventTypeConfig.getEvents().contains(eventName)) {
                return eventTypeConfig.getType();
            }
        }
        return "biz";
    }

    private boolean isWhitelistUser() {
        if (config == null)
            return false;
        return config.getWhitelist().contains(Info.getAccountId())
                || config.getWhitelist().contains(Info.getDeviceId());
    }

    /**
     * config must be non-null here. A rule with a higher maxPriority replaces the current one. On
     * a tie, the rule with the larger or equal createdTime wins, so among equal times the later
     * rule in the list wins. For example, a country-only rule scores 1, while a rule that matches
     * user tag and country scores 3 and is chosen. A rule with no filters scores 0 and can still
     * be chosen over the starting baseline of 0.
     */
    private void globalSampling() {
        MatchResult result = new MatchResult(0, 0);
        long ruleCreatedTime = 0L;
        for (Rule item : config.getRules()) {
            if (!isRuleValid(item.getValidFrom()))
                continue;
            List<MatchPriority> matchPriorities = getFilterResults(item);
            MatchResult currentResult = matchCalculate(matchPriorities);
            // A failing rule scores -1, which is always below the baseline of 0, so it is never
            // chosen.
            if (currentResult.maxPriority < result.maxPriority) {
                continue;
            } else if (currentResult.maxPriority > result.maxPriority) {
                ruleCreatedTime = item.getCreatedTime();
                result = currentResult;
                rule = item;
            } else {
                if (item.getCreatedTime() >= ruleCreatedTime) {
                    ruleCreatedTime = item.getCreatedTime();
                    result = currentResult;
                    rule = item;
                }
            }
        }
    }

    /**
     * Rules whose validFrom time is still in the future are skipped and logged.
     */
    private boolean isRuleValid(long validFrom) {
        if (System.currentTimeMillis() < validFrom) {
            Log.e(ThinkingData.sharedInstance(label).TAG, "ValidFrom: " + validFrom);
            return false;
        }
        return true;
    }

    private List<MatchPriority> getFilterResults(Rule rule) {
        return Arrays.asList(
                userTagFiltering(rule.getUserTag()),
                countryFiltering(rule.getCountries()),
                versionFiltering(rule.getAppVersion())
        );
    }

    /**
     * Any MATCH_FAIL stops the loop and yields (-1, -1). Otherwise, for example,
     * [NULL_CONFIG_SUCCESS, COUNTRY_SUCCESS, VERSION_SUCCESS] gives 2 match successes and a
     * maxPriority of 2.
     */
    private MatchResult matchCalculate(List<MatchPriority> list) {
        MatchResult result = new MatchResult(0, 0);
        for (MatchPriority item : list) {
            if (item == MatchPriority.MATCH_FAIL) {
                return new MatchResult(item.getPriority(), item.getPriority());
            }
            if (item != MatchPriority.NULL_CONFIG_SUCCESS) {
                result.matchSuccessTimes++;
            }
            result.maxPriority = Math.max(result.maxPriority, item.getPriority());
        }
        return result;
    }

    /**
     * A missing or empty tag list places no restriction.
     */
    private MatchPriority userTagFiltering(List<String> userTags) {
        if (userTags == null || userTags.isEmpty()) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        } else {
            String localUserTag = Info.getUserTag();
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(ThinkingData.sharedInstance(label).TAG, "userTag: " + localUserTag + " userTags: " + userTags);
            }
            if (userTags.contains(localUserTag)) {
                return MatchPriority.USER_TAG_SUCCESS;
            } else {
                return MatchPriority.MATCH_FAIL;
            }
        }
    }

    private MatchPriority countryFiltering(List<String> countryList) {
        if (countryList == null || countryList.isEmpty()) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        } else {
            // Falls back to the device's country when Info has none. The match ignores case, so
            // "us" matches "US".
            String countryCode = Info.getCountryCode();
            if (countryCode == null || countryCode.isEmpty())
                countryCode = DeviceUtil.getCountryCode(AppContext.getContext());
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(ThinkingData.sharedInstance(label).TAG, "countryCode: " + countryCode + " countries: " + countryList);
            }
            for (String country : countryList) {
                if (country.equalsIgnoreCase(countryCode)) {
                    return MatchPriority.COUNTRY_SUCCESS;
                }
            }
            return MatchPriority.MATCH_FAIL;
        }
    }

    /**
     * The max, min and list settings are each optional, and every one that is set must pass. Any
     * exception, such as a version name like "1.2.3-beta" that fails the numeric check when max or
     * min is set, yields MATCH_FAIL. The list comparison is an exact string match.
     */
    private MatchPriority versionFiltering(AppVersion appVersion) {
        if (appVersion == null) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        } else {
            String max = appVersion.getMaxVersion();
            String min = appVersion.getMinVersion();
            List<String> list = appVersion.getVersionList();
            if ((max == null || max.isEmpty())
                    && (min == null || min.isEmpty())
                    && (list == null || list.isEmpty())
            ) {
                return MatchPriority.NULL_CONFIG_SUCCESS;
            } else {
                try {
                    PackageInfo packageInfo = AppContext.getContext().getPackageManager()
                            .getPackageInfo(AppContext.getContext().getPackageName(), 0);
                    String version = packageInfo.versionName;
                    if (AppContext.getInstance().isEnableLog()) {
                        Log.i(ThinkingData.sharedInstance(label).TAG, "version: " + version
                                + " max: " + max + " min: " + min
                                + " list: " + list
                        );
                    }
                    if (max != null && !max.isEmpty() && compareVersions(version, max) > 0) {
                        return MatchPriority.MATCH_FAIL;
                    }
                    if (min != null && !min.isEmpty() && compareVersions(version, min) < 0) {
                        return MatchPriority.MATCH_FAIL;
                    }
                    if (list != null && !list.isEmpty() && !list.contains(version)) {
                        return MatchPriority.MATCH_FAIL;
                    }
                } catch (Exception e) {
                    Log.e(ThinkingData.sharedInstance(label).TAG, "versionFiltering error: " + e);
                    return MatchPriority.MATCH_FAIL;
                }
                return MatchPriority.VERSION_SUCCESS;
            }
        }
    }

    // 版本号比较工具方法
    private static int compareVersions(String v1, String v2) {
        // Missing parts count as 0, so "1.2" equals "1.2.0". Parts compare as numbers, so "1.10"
        // is greater than "1.9".
        String[] parts1 = validateAndSplit(v1);
        String[] parts2 = validateAndSplit(v2);

        int max = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < max; i++) {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }

    private static String[] validateAndSplit(String version) {
        if (version == null || version.isEmpty()) {
            throw new IllegalArgumentException("版本号不能为空");
        }

        // String.split drops trailing empty strings, so "1.2." passes as [1, 2] and "." yields an
        // empty array. Inner empty parts, as in "1..2", fail the digit check.
        String[] parts = version.split("\\.");
        if (parts.length == 0) {
            throw new IllegalArgumentException("无效版本格式: ");
        }

        // 验证每个部分是否为数字
        for (String part : parts) {
            if (!part.matches("\\d+")) {
                throw new IllegalArgumentException("非数字版本部分: " + part + " 在版本号中: " + version);
            }
        }
        return parts;
    }

    /**
     * Uses the same key scheme as DefaultControl, with no prefix for DEFAULT and "<label>_" for
     * other labels.
     */
    private void initKey(TALabel label) {
        String labelKey = "";

        if (label == TALabel.DEFAULT) {
            labelKey = "";
        } else {
            labelKey = String.format("%s_", label.toString());
        }
        ta_user_enabled_key = String.format("%s%s", labelKey, TA_USER_ENABLED_KEY);
    }

    /**
     * The reported properties are rule_id, plus "<type>_rate" and "<type>_result" for each event
     * type. The result uses the same sampling as isEventOnWithType. Any exception, including one
     * from the listener call, is logged and not propagated.
     */
    private void createMatchParams() {
        try {
            JSONObject properties = new JSONObject();
            properties.put("rule_id", rule.getRuleId());
            for (EventTypeConfig item : rule.getEventType()) {
                properties.put(String.format("%s_%s", item.getType(), "rate"), item.getRate());
                properties.put(String.format("%s_%s", item.getType(), "result"), isTrackingWithLc(item.getRate()));
            }
            ThinkingData.sharedInstance(label).trackGlobalEvent("event_meta_cfg", properties);
            listener.onMatchingSuccess();
        } catch (Exception e) {
            Log.e(ThinkingData.sharedInstance(label).TAG, "createMatchParams: " + e);
        }
    }

    private boolean isTracking(float rate) {
        if (hashModNumber == null) {
            hashModNumber = AccountHashMod.hashAndMod100(Info.getUUId());
            if (AppContext.getInstance().isEnableLog()) {
                Log.i(ThinkingData.sharedInstance(label).TAG, "isTracking hashModNumber: " + hashModNumber);
            }
        }
        // The rate is a fraction scaled to a percentage. A rate of 0.3 gives 30, which is tracked
        // when hashModNumber is less than 30.
        return (int) (rate * 100) > hashModNumber;
    }

    /**
     * The install day comes from the DEFAULT label's listener, whatever this instance's label is,
     * and is 0 when there is no listener. A rule-specific install-day rate takes precedence over
     * the config-wide one, and 1.0 leaves the rate as it is. For example, rate 0.5 with an
     * install-day rate of 0.2 samples at 0.2.
     */
    private boolean isTrackingWithLc(float rate) {
        int newUserDay = 0;
        if (ThinkingData.sharedInstance(TALabel.DEFAULT).getListener() != null) {
            newUserDay = ThinkingData.sharedInstance(TALabel.DEFAULT).getListener().getUserInstallDay();
        }
        float lcRate = 1.0f;
        if (rule != null && rule.hasRateSpecialLc()) {
            lcRate = rule.getRateSpecialLc(newUserDay);
        } else if (config != null && config.hasRateWholeLc()) {
            lcRate = config.getRateWholeLc(newUserDay);
        }
        return isTracking(Math.min(rate, lcRate));
    }

    /**
     * Holds a rule's score, which is the count of filters that matched with a real setting and the
     * highest priority among them.
     */
    static class MatchResult {
        int matchSuccessTimes;
        int maxPriority;

        MatchResult(int matchSuccessTimes, int maxPriority) {
            this.matchSuccessTimes = matchSuccessTimes;
            this.maxPriority = maxPriority;
        }
    }

    /**
     * The user tag ranks highest, then version, then country. MATCH_FAIL sits at -1, below the 0
     * baseline used in selection.
     */
    enum MatchPriority {
        MATCH_FAIL(-1),
        NULL_CONFIG_SUCCESS(0),
        COUNTRY_SUCCESS(1),
        VERSION_SUCCESS(2),
        USER_TAG_SUCCESS(3);
        private final int priority;

        MatchPriority(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }
}
