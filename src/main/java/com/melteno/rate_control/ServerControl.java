/*
 * Decides whether event tracking is on for the current user, using server-supplied rules, a
 * whitelist and a per-user hash sample. The first isOn call runs the rule matching: each rule
 * whose start time has passed is scored on user tag, country and app version, and the best-scoring
 * rule is stored in rule and reported once through the reporter. Per-event-type answers compare
 * the user's hash bucket, computed once from the uuid, against the type's rate capped by an
 * install-day rate. isEventOnWithType and getEventType read rule, so they give their default
 * answers until isOn has picked one. In debug builds, handled errors are rethrown; otherwise they
 * are logged and a fallback value is used.
 */
package com.melteno.rate_control;

import android.content.Context;
import android.util.Log;

import com.melteno.common.UserPrefs;
import com.melteno.common.util.DeviceUtil;
import com.melteno.rate_control.config.ServerConfiguration;
import com.melteno.rate_control.config.rule.AppVersion;
import com.melteno.rate_control.config.rule.EventTypeConfig;
import com.melteno.rate_control.config.rule.Rule;
import com.melteno.rate_control.util.ConfigHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 服务端控制实现
 */
public class ServerControl implements RateControl {
    private static final String TAG = "ServerControl";

    /**
     * Stands in when the caller passes no reporter, so createMatchParams can call reporter without
     * a null check.
     */
    private static final RateControlReporter NO_OP_REPORTER = new RateControlReporter() {
        @Override
        public void onMatchMetadata(String stage, JSONObject metadata) {
        }
    };

    // 用户哈希取模值（只计算一次）
    private Integer hashModNumber;

    private final ServerConfiguration config;
    // 当前匹配规则
    private Rule rule;
    /**
     * Caches each event type's on/off answer from the selected rule; it is filled once and never
     * cleared, so a type's answer is fixed for the life of this object.
     */
    private final Map<String, Boolean> eventOnMap = new HashMap<>();

    private final RateControlContext context;
    private final RateControlReporter reporter;
    /**
     * May be null outside debug builds; getUserEnableKey and resolveCountryCode then use their
     * fallbacks.
     */
    private final ConfigHelper.Configuration helperConfig;
    // 是否配置匹配中
    private Boolean isControlOn;
    // 用户开关状态
    private Boolean userEnabled;

    /**
     * 构造函数
     *
     * @param config   User defined inputs
     * @param context  Runtime input
     * @param reporter Optional reporter; null becomes no-op
     */
    public ServerControl(ServerConfiguration config, RateControlContext context, RateControlReporter reporter, ConfigHelper.Configuration helperConfig) {
        // A null helperConfig only throws in debug builds; otherwise construction goes on and the
        // null is kept.
        if (helperConfig == null) {
            logError(context, "helperConfig must not be null", null);
            if (isDebug(context)) {
                throw new IllegalArgumentException("helperConfig must not be null");
            }
        }
        this.config = config;
        this.context = context;
        this.reporter = reporter == null ? NO_OP_REPORTER : reporter;
        this.helperConfig = helperConfig;
    }

    /**
     * 构造函数，reporter 为空时使用 no-op
     */
    public ServerControl(ServerConfiguration configuration, RateControlContext context, ConfigHelper.Configuration helperConfig) {
        this(configuration, context, null, helperConfig);
    }

    /**
     * The first call picks a rule and caches the result in isControlOn, and later calls reuse it.
     * The whitelist is checked on every call, so whitelisted users get true even with no matching
     * rule. Once userEnable has set isControlOn, matching never runs, and if that happens before
     * the first call, rule stays null.
     */
    @Override
    public boolean isOn() {
        if (isControlOn == null) {
            // 全局采样，匹配规则列表中的唯一规则
            globalSampling();
            // 是否有配置规则
            isControlOn = rule != null;
            // The report fires at most once, because this block only runs while isControlOn is
            // still null.
            if (rule != null) {
                // 上报当前规则
                createMatchParams();
            }
        }
        // 在白名单的 accountId/deviceId 即使没匹配到配置也会 on
        return isControlOn || isWhitelistUser();
    }

    @Override
    public boolean isUserEnabled() {
        // A value set through userEnable in this session wins over the stored preference.
        if (userEnabled != null) {
            return userEnabled;
        }
        try {
            // The stored value defaults to true when the key has never been written.
            return UserPrefs.getBoolForKey(getUserEnableKey(), true);
        } catch (RuntimeException e) {
            handleException("isUserEnabled error", e);
            return true;
        }
    }

    /**
     * Updates memory before storage, so the in-memory state still takes effect if persisting fails
     * outside debug builds. isControlOn is overwritten, so isOn reports the user's choice.
     */
    @Override
    public void userEnable(boolean enabled) {
        userEnabled = enabled;
        isControlOn = enabled;
        try {
            UserPrefs.setBoolForKey(getUserEnableKey(), enabled);
        } catch (RuntimeException e) {
            handleException("userEnable error", e);
        }
    }

    /**
     * Whitelisted users pass every type. Other users get false for any type the selected rule does
     * not list, and for all types while no rule is selected.
     */
    @Override
    public boolean isEventOnWithType(String eventTypeKey) {
        if (isWhitelistUser()) {
            return true;
        }
        // 初始化eventOnMap
        if (eventOnMap.isEmpty() && rule != null) {
            for (EventTypeConfig config : rule.getEventType()) {
                eventOnMap.put(config.getType(), isTrackingWithLifecycle(config.getRate()));
            }
        }
        return eventOnMap.containsKey(eventTypeKey) && Boolean.TRUE.equals(eventOnMap.get(eventTypeKey));
    }

    @Override
    public boolean isEventOnWithName(String eventName) {
        // Names listed under no type fall back to "biz", which is then looked up like any other
        // type.
        return isEventOnWithType(getEventType(eventName));
    }

    @Override
    public String getEventType(String eventName) {
        if (rule == null) {
            return "biz";
        }
        // The first type whose event list contains the name wins, so list order matters when a
        // name appears under two types.
        for (EventTypeConfig config : rule.getEventType()) {
            if (config.getEvents().contains(eventName)) {
                return config.getType();
            }
        }
        return "biz";
    }

    // 白名单判断
    private boolean isWhitelistUser() {
        // Null ids are compared as empty strings.
        return config.getWhitelist().contains(safe(context.getAccountId())) || config.getWhitelist().contains(safe(context.getDeviceId()));
    }

    // 匹配规则
    private void globalSampling() {
        // Starts at priority 0, so a rule that fails any filter (-1) is never chosen. A rule with
        // no filters scores 0 and is chosen through the tie branch. Example: A (priority 2,
        // created 100) then B (priority 2, created 200) selects B; a later C (priority 3, created
        // 50) replaces it.
        MatchResult maxRuleResult = new MatchResult(0, 0);
        long createdTime = 0;
        for (Rule rule : config.getRules()) {
            // 有效期判断
            if (!isRuleValid(rule.getValidFrom())) {
                continue;
            }
            List<MatchPriority> priorities = getFilterResults(rule);
            MatchResult matchResult = matchCalculate(priorities);
            // 规则优先级: 多个规则命中时，最高优先级的规则被选中
            // 相同优先级时，创建时间更晚的规则被选中；创建时间也相同时，列表中靠后的规则被选中
            if (matchResult.maxPriority < maxRuleResult.maxPriority) {
                continue;
            }
            if (matchResult.maxPriority > maxRuleResult.maxPriority) {
                createdTime = rule.getCreatedTime();
                maxRuleResult = matchResult;
                this.rule = rule;
            } else {
                // 只计算相同优先级的规则的创建时间
                if (rule.getCreatedTime() < createdTime) {
                    // Among equal priorities an older rule is skipped; an equal time falls
                    // through, so the later entry in the list replaces the earlier one.
                    continue;
                }
                createdTime = rule.getCreatedTime();
                maxRuleResult = matchResult;
                this.rule = rule;
            }
        }
    }

    // 是否生效
    private boolean isRuleValid(long validFrom) {
        long curTimeStamp = System.currentTimeMillis();
        if (curTimeStamp < validFrom) {
            logDebug("ValidFrom: " + validFrom);
            return false;
        }
        return true;
    }

    // 各项过滤结果
    private List<MatchPriority> getFilterResults(Rule rule) {
        // All three filters run before scoring. Their order in the list does not change the score,
        // because scoring takes the maximum and any failure ends it.
        return Arrays.asList(
                // 最高优先级
            userTagFiltering(rule.getUserTag()),
                // 低优先级
            countryFiltering(rule.getCountries()),
                // 中优先级
            versionFiltering(rule.getAppVersion())
        );
    }

    // 累计分数计算
    private MatchResult matchCalculate(List<MatchPriority> priorities) {
        // Example: user tag matched (3), no countries (0), version matched (2) gives
        // matchSuccessTimes 2 and maxPriority 3. Any MATCH_FAIL sets both fields to -1.
        MatchResult matchResult = new MatchResult(0, 0);
        for (MatchPriority priority : priorities) {
            if (priority == MatchPriority.MATCH_FAIL) {
                matchResult.maxPriority = priority.getPriority();
                matchResult.matchSuccessTimes = priority.getPriority();
                return matchResult;
            }
            // Filters with no configured value still count as passing but do not add to the
            // success count.
            if (priority != MatchPriority.NULL_CONFIG_SUCCESS) {
                matchResult.matchSuccessTimes += 1;
            }
            matchResult.maxPriority = Math.max(matchResult.maxPriority, priority.getPriority());
        }
        return matchResult;
    }

    // 用户分组匹配
    private MatchPriority userTagFiltering(List<String> userTags) {
        if (userTags == null || userTags.isEmpty()) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }
        String userTag = safe(context.getUserTag());
        logDebug("userTag: " + userTag + " userTags: " + userTags);
        // Exact, case-sensitive match; a null user tag is treated as an empty string.
        return userTags.contains(userTag) ? MatchPriority.USER_TAG_SUCCESS : MatchPriority.MATCH_FAIL;
    }

    // 地区匹配
    private MatchPriority countryFiltering(List<String> countries) {
        if (countries == null || countries.isEmpty()) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }
        // Context value first, then the device's country; the comparison below ignores case.
        String countryCode = resolveCountryCode();
        logDebug("countryCode: " + countryCode + " countries: " + countries);

        for (String country : countries) {
            if (country.equalsIgnoreCase(countryCode)) {
                return MatchPriority.COUNTRY_SUCCESS;
            }
        }
        return MatchPriority.MATCH_FAIL;
    }

    // 版本匹配
    private MatchPriority versionFiltering(AppVersion appVersion) {
        if (appVersion == null) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        String maxVersion = appVersion.getMaxVersion();
        String minVersion = appVersion.getMinVersion();
        List<String> versionList = appVersion.getVersionList();

        // Only when max, min and list are all empty is the version treated as not configured.
        if (isEmpty(maxVersion) && isEmpty(minVersion) && (versionList == null || versionList.isEmpty())) {
            return MatchPriority.NULL_CONFIG_SUCCESS;
        }

        // Comparing a non-numeric or empty app version throws IllegalArgumentException, or
        // NumberFormatException for a part too large for an int. In debug builds that is rethrown;
        // otherwise the rule fails. A list-only rule compares strings and never throws here.
        try {
            String version = safe(context.getAppVersion());
            logDebug("version: " + version + " max: " + maxVersion + " min: " + minVersion + " list: " + versionList);

            // Both bounds are inclusive. Example: app 1.2.3 against max 1.2 compares 1=1, 2=2,
            // then 3>0, so the rule fails.
            if (!isEmpty(maxVersion) && compareVersions(version, maxVersion) > 0) {
                return MatchPriority.MATCH_FAIL;
            }

            if (!isEmpty(minVersion) && compareVersions(version, minVersion) < 0) {
                return MatchPriority.MATCH_FAIL;
            }

            // The list needs an exact string match, so "1.2" does not match "1.2.0" even though
            // the bound checks treat them as equal.
            if (versionList != null && !versionList.isEmpty() && !versionList.contains(version)) {
                return MatchPriority.MATCH_FAIL;
            }

            return MatchPriority.VERSION_SUCCESS;
        } catch (Exception e) {
            handleException("versionFiltering error", e);
            return MatchPriority.MATCH_FAIL;
        }
    }

    /**
     * Missing parts count as 0, so "1.2" and "1.2.0" compare equal; parts are compared as numbers,
     * so "1.10" is above "1.9".
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = validateAndSplit(left);
        String[] rightParts = validateAndSplit(right);
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i++) {
            int l = i < leftParts.length ? Integer.parseInt(leftParts[i]) : 0;
            int r = i < rightParts.length ? Integer.parseInt(rightParts[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static String[] validateAndSplit(String version) {
        if (isEmpty(version)) {
            throw new IllegalArgumentException("version is empty");
        }
        // String.split drops trailing empty parts, so "1.2." passes as [1, 2], while "1..2" or
        // ".1" hits an empty part and fails the digit check. An input made only of dots gives zero
        // parts.
        String[] parts = version.split("\\.");
        if (parts.length == 0) {
            throw new IllegalArgumentException("invalid version");
        }
        for (String part : parts) {
            if (!part.matches("\\d+")) {
                throw new IllegalArgumentException("non-numeric version part: " + part);
            }
        }
        return parts;
    }

    // 上报当前匹配规则
    private void createMatchParams() {
        // Writes one <type>_rate and <type>_result pair per event type; a repeated type name
        // overwrites the earlier pair. Any exception from building it, such as JSONException from
        // put, goes to handleException.
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("rule_id", rule.getRuleId());
            for (EventTypeConfig config : rule.getEventType()) {
                metadata.put(config.getType() + "_rate", config.getRate());
                metadata.put(config.getType() + "_result", isTrackingWithLifecycle(config.getRate()));
            }
            reporter.onMatchMetadata("event_meta_cfg", metadata);
        } catch (Exception e) {
            handleException("createMatchParams error", e);
        }
    }

    // 判断是否命中
    private boolean isTracking(float effectiveRate) {
        // The bucket is computed from the uuid on first use and cached, so every rate check for
        // this user uses one value.
        if (hashModNumber == null) {
            hashModNumber = AccountHashMod.hashAndMod100(context.getUuid());
            logDebug("isTracking hashModNumber: " + hashModNumber);
        }
        // The cast truncates, so a rate of 0.25 gives 25, and users whose hash value is below 25
        // are on. The comparison is strict, so no user passes at rate 0. Every
        // event type uses the same hash, so a user who is on at a lower rate is also on at every
        // higher rate.
        return (int) (effectiveRate * 100) > hashModNumber;
    }

    /**
     * A rule's own install-day rate takes precedence over the config-wide one; with neither, the
     * cap is 1.0. Example: type rate 0.5 and cap 1.0 give 0.5, so buckets below 50 are on.
     */
    private boolean isTrackingWithLifecycle(float rate) {
        float lcRate = 1.0f;
        int installDay = context.getUserInstallDay();
        if (rule != null && rule.hasRateSpecialLc()) {
            lcRate = rule.getRateSpecialLc(installDay);
        } else if (config.hasRateWholeLc()) {
            lcRate = config.getRateWholeLc(installDay);
        }
        return isTracking(Math.min(rate, lcRate));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Falls back to the device's country through helperConfig's Android Context, and to an empty
     * string when that is unavailable or fails.
     */
    private String resolveCountryCode() {
        String countryCode = safe(context.getCountryCode());
        if (!isEmpty(countryCode)) {
            return countryCode;
        }
        try {
            Context ctx = helperConfig == null ? null : helperConfig.getContext();
            return ctx == null ? "" : safe(DeviceUtil.getCountryCode(ctx));
        } catch (RuntimeException e) {
            handleException("resolveCountryCode error", e);
            return "";
        }
    }

    private String getUserEnableKey() {
        if (helperConfig == null) {
            // Fixed default key used when no helperConfig was supplied.
            return "rc_user_enable";
        }
        return helperConfig.getUserEnableKey();
    }

    private void logDebug(String message) {
        logDebug(context, message);
    }

    /**
     * In debug builds the error is rethrown, with checked exceptions wrapped in
     * IllegalStateException. Otherwise it returns, and the caller uses its fallback value.
     */
    private void handleException(String message, Throwable error) {
        logError(context, message, error);
        if (isDebug(context)) {
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            throw new IllegalStateException(message, error);
        }
    }

    /**
     * A RuntimeException from Log is swallowed, so logging never changes the caller's control
     * flow.
     */
    private static void logDebug(RateControlContext ctx, String message) {
        if (isLogEnabled(ctx)) {
            try {
                Log.d(TAG, message);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void logError(RateControlContext ctx, String message, Throwable error) {
        if (isLogEnabled(ctx)) {
            try {
                Log.e(TAG, message, error);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A null context or one that throws counts as logging off.
     */
    private static boolean isLogEnabled(RateControlContext ctx) {
        try {
            return ctx != null && ctx.isLogEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A null context or one that throws counts as release mode, so errors are logged rather than
     * rethrown.
     */
    private static boolean isDebug(RateControlContext ctx) {
        try {
            return ctx != null && ctx.isDebug();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // 规则优先级，最大值匹配最高
    private enum MatchPriority {
        /**
         * -1 sits below the starting priority 0 in globalSampling, so a failing rule can never be
         * selected.
         */
        MATCH_FAIL(-1),                  // 匹配不上
        NULL_CONFIG_SUCCESS(0),          // 未配置，匹配所有用户
        COUNTRY_SUCCESS(1),              // 国家匹配
        VERSION_SUCCESS(2),              // 版本匹配
        USER_TAG_SUCCESS(3);             // 用户分组匹配 (最高)

        private final int priority;

        MatchPriority(int value) {
            this.priority = value;
        }

        int getPriority() {
            return priority;
        }
    }

    // 比较值
    private static class MatchResult {
        /**
         * Counts only filters that matched a configured value; it is -1 after a failure.
         */
        int matchSuccessTimes;          // 实际匹配成功的项目数
        int maxPriority;                // 匹配的最大优先级

        MatchResult(int success, int maxPriority) {
            this.matchSuccessTimes = success;
            this.maxPriority = maxPriority;
        }
    }
}
