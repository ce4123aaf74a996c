/*
 * Turns a JSON algorithm config into an AlgoAdTypeConfig for rewarded video (key prefix "rv") or
 * interstitial (key prefix "fs") ads. Slot keys come from a fixed default set plus any
 * ad_<prefix>_max_id_* keys, sorted by tier and then by numeric index, and that sorted position
 * becomes each unit's priority. A slot becomes an AlgoAdUnit only when it has a non-blank MAX ID;
 * APS ID, start delay and retry intervals are read from related keys. Tier cache sizes and lock
 * settings are then read from fixed key names, with lenient number, string and boolean parsing
 * that falls back to constants. collectMaxUnitIds reuses the same slot discovery to list distinct
 * MAX IDs, and the parser keeps no mutable state between calls.
 */
package com.melteno.maxalgo_01.config

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_01.model.AlgoAdUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * MAX 聚合算法配置解析器。
 */
class MaxAlgo01ConfigParser {

    /**
     * 解析单个广告类型配置。
     */
    fun parseAdTypeConfig(adType: DGAdType, algorithmConfig: JSONObject): AlgoAdTypeConfig {
        DGAdLog.d(TAG, "开始解析 maxAlgo-01 配置, adType=${adType.name}")
        // Types without a prefix stop here and return an AlgoAdTypeConfig built from adType alone,
        // with no slot parsing.
        val prefix = formatPrefix(adType)
        if (prefix == null) {
            DGAdLog.e(TAG, "不支持的广告类型, adType=${adType.name}")
            return AlgoAdTypeConfig(adType = adType)
        }
        val slotKeys = collectSlotKeys(prefix, algorithmConfig)
        DGAdLog.d(TAG, "解析到候选广告单元, adType=${adType.name}, slots=$slotKeys")
        // Priority is the slot's position in the sorted list, e.g. [h1, h2, m1, l1] gives h1=0 and
        // l1=3. A slot skipped later for lacking a MAX ID still uses its index, so priorities can
        // have gaps.
        val priorityMap = slotKeys.withIndex().associate { (index, slotKey) -> slotKey to index }
        // mapNotNull drops every slot whose MAX ID is missing or blank, so adUnits can be shorter
        // than slotKeys.
        val adUnits = slotKeys.mapNotNull { slotKey ->
            parseAdUnit(
                adType = adType,
                formatPrefix = prefix,
                slotKey = slotKey,
                priority = priorityMap[slotKey] ?: Int.MAX_VALUE,
                algorithmConfig = algorithmConfig
            )
        }
        val tierCache = parseTierCacheConfig(prefix, algorithmConfig)
        val lockConfig = parseLockConfig(prefix, algorithmConfig)
        return AlgoAdTypeConfig(adType = adType, adUnits = adUnits, tierCacheConfig = tierCache, lockConfig = lockConfig).also(::logParseResult)
    }

    /**
     * 收集配置中用于 MAX 初始化的广告单元 ID（去重）。
     */
    fun collectMaxUnitIds(adType: DGAdType, algorithmConfig: JSONObject): List<String> {
        val prefix = formatPrefix(adType)
        if (prefix == null) {
            DGAdLog.e(TAG, "不支持的广告类型, adType=${adType.name}")
            return emptyList()
        }
        // Uses the same slot discovery and key fallback as parseAdUnit. distinct keeps the first
        // occurrence when two slots share a MAX ID, so tier order is kept.
        return collectSlotKeys(prefix, algorithmConfig)
            .mapNotNull { slotKey -> firstNonBlank(algorithmConfig, maxIdKeys(prefix, slotKey)) }
            .distinct()
            .also { unitIds -> DGAdLog.d(TAG, "收集 MAX 初始化广告单元, adType=${adType.name}, unitIds=$unitIds") }
    }

    /**
     * 解析单个广告单元。
     */
    private fun parseAdUnit(
        adType: DGAdType,
        formatPrefix: String,
        slotKey: String,
        priority: Int,
        algorithmConfig: JSONObject
    ): AlgoAdUnit? {
        // For fs/m1 this also tries the short key ad_fs_max_id_m, so either spelling gives a unit
        // ID.
        val maxKeys = maxIdKeys(formatPrefix, slotKey)
        val maxUnitId = firstNonBlank(algorithmConfig, maxKeys)
        // Null covers both an absent key and a blank or JSON-null value. Only the second case is
        // logged, so default slots that the config never mentions are skipped quietly.
        if (maxUnitId == null) {
            if (hasAny(algorithmConfig, maxKeys)) {
                DGAdLog.e(TAG, "跳过广告单元, slot=$slotKey, maxIdKeys=$maxKeys, 原因=MAX广告ID为空")
            }
            return null
        }
        // The APS ID is optional; a missing or blank value leaves apsUnitId null, and the logs
        // print it as an empty string.
        val apsUnitId = firstNonBlank(algorithmConfig, apsIdKeys(formatPrefix, slotKey))
        // An absent, non-numeric or negative delay becomes DEFAULT_START_DELAY (0).
        val startDelaySeconds = parseStartDelay(firstExistingValue(algorithmConfig, startDelayKeys(formatPrefix, slotKey)))
        // The raw value may be a JSONArray, a comma-separated string or a single number;
        // parseRetryIntervals handles each form.
        val intervalRaw = firstExistingValue(algorithmConfig, intervalKeys(formatPrefix, slotKey))
        val retryIntervals = parseRetryIntervals(intervalRaw)
        val adUnit = AlgoAdUnit(
            key = slotKey,
            format = adType,
            tier = toTier(slotKey),
            priority = priority,
            maxUnitId = maxUnitId,
            apsUnitId = apsUnitId,
            startDelaySeconds = startDelaySeconds,
            retryIntervalsSeconds = retryIntervals
        )
        DGAdLog.d(
            TAG,
            "解析广告单元成功, adType=${adType.name}, slot=$slotKey, tier=${adUnit.tier.name}, " +
                "priority=$priority, maxUnitId=$maxUnitId, apsUnitId=${apsUnitId.orEmpty()}, " +
                "startDelaySeconds=$startDelaySeconds, retryIntervalsSeconds=$retryIntervals"
        )
        return adUnit
    }

    /**
     * 解析分层缓存配置。
     */
    private fun parseTierCacheConfig(formatPrefix: String, algorithmConfig: JSONObject): TierCacheConfig {
        // Each cache size must parse to an integer of zero or more. Otherwise high falls back to 2
        // and mid and low to 1.
        val tierCacheConfig = TierCacheConfig(
            highTierCache = parseNonNegativeInt(optExistingValue(algorithmConfig, "ad_${formatPrefix}_high_tier_cache"), DEFAULT_HIGH_TIER_CACHE),
            midTierCache = parseNonNegativeInt(optExistingValue(algorithmConfig, "ad_${formatPrefix}_mid_tier_cache"), DEFAULT_MID_LOW_TIER_CACHE),
            lowTierCache = parseNonNegativeInt(optExistingValue(algorithmConfig, "ad_${formatPrefix}_low_tier_cache"), DEFAULT_MID_LOW_TIER_CACHE)
        )
        DGAdLog.d(
            TAG,
            "解析缓存配置, prefix=$formatPrefix, high=${tierCacheConfig.highTierCache}, " +
                "mid=${tierCacheConfig.midTierCache}, low=${tierCacheConfig.lowTierCache}"
        )
        return tierCacheConfig
    }

    /**
     * 解析层级锁相关配置。
     */
    private fun parseLockConfig(formatPrefix: String, algorithmConfig: JSONObject): AlgoLockConfig {
        // Every field reads ad_<prefix>_<name>. Fill rates go through percent normalization and
        // clamping, thresholds and lock hours must be integers of zero or more, and the two flags
        // use the lenient boolean rules.
        val parsedLockConfig = AlgoLockConfig(
            enabled = parseBoolean(optExistingValue(algorithmConfig, "ad_${formatPrefix}_lock_algo"), DEFAULT_LOCK_ENABLED),
            h2FillRate = parseFillRate(optExistingValue(algorithmConfig, "ad_${formatPrefix}_h2_fill_rate"), DEFAULT_H2_FILL_RATE),
            h1LockH2FailThreshold = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_h1_lock_h2_fail_threshold"),
                DEFAULT_H1_LOCK_H2_FAIL_THRESHOLD
            ),
            h1LockH1FailThreshold = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_h1_lock_h1_fail_threshold"),
                DEFAULT_H1_LOCK_H1_FAIL_THRESHOLD
            ),
            m1FillRate = parseFillRate(optExistingValue(algorithmConfig, "ad_${formatPrefix}_m1_fill_rate"), DEFAULT_M1_FILL_RATE),
            h2LockM1FailThreshold = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_h2_lock_m1_fail_threshold"),
                DEFAULT_H2_LOCK_M1_FAIL_THRESHOLD
            ),
            h2LockH2FailThreshold = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_h2_lock_h2_fail_threshold"),
                DEFAULT_H2_LOCK_H2_FAIL_THRESHOLD
            ),
            l1FillRate = parseFillRate(optExistingValue(algorithmConfig, "ad_${formatPrefix}_l1_fill_rate"), DEFAULT_L1_FILL_RATE),
            m1LockL1FailThreshold = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_m1_lock_l1_fail_threshold"),
                DEFAULT_M1_LOCK_L1_FAIL_THRESHOLD
            ),
            m1LockM1FailThreshold = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_m1_lock_m1_fail_threshold"),
                DEFAULT_M1_LOCK_M1_FAIL_THRESHOLD
            ),
            h2LockTimeHours = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_h2_lock_time"),
                DEFAULT_H2_LOCK_TIME_HOURS
            ),
            m1LockTimeHours = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_m1_lock_time"),
                DEFAULT_M1_LOCK_TIME_HOURS
            ),
            l1LockTimeHours = parseNonNegativeInt(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_l1_lock_time"),
                DEFAULT_L1_LOCK_TIME_HOURS
            ),
            unlockFailReset = parseBoolean(
                optExistingValue(algorithmConfig, "ad_${formatPrefix}_unlock_fail_reset"),
                DEFAULT_UNLOCK_FAIL_RESET
            )
        )
        DGAdLog.d(
            TAG,
            "解析锁配置, prefix=$formatPrefix, enabled=${parsedLockConfig.enabled}, " +
                "h2FillRate=${parsedLockConfig.h2FillRate}, m1FillRate=${parsedLockConfig.m1FillRate}, " +
                "l1FillRate=${parsedLockConfig.l1FillRate}, h1LockH2Fail=${parsedLockConfig.h1LockH2FailThreshold}, " +
                "h1LockH1Fail=${parsedLockConfig.h1LockH1FailThreshold}, h2LockM1Fail=${parsedLockConfig.h2LockM1FailThreshold}, " +
                "h2LockH2Fail=${parsedLockConfig.h2LockH2FailThreshold}, m1LockL1Fail=${parsedLockConfig.m1LockL1FailThreshold}, " +
                "m1LockM1Fail=${parsedLockConfig.m1LockM1FailThreshold}, h2LockTimeHours=${parsedLockConfig.h2LockTimeHours}, " +
                "m1LockTimeHours=${parsedLockConfig.m1LockTimeHours}, l1LockTimeHours=${parsedLockConfig.l1LockTimeHours}, " +
                "unlockFailReset=${parsedLockConfig.unlockFailReset}"
        )
        return parsedLockConfig
    }

    /**
     * 收集当前广告类型下需要展开的广告槽位 key。
     */
    private fun collectSlotKeys(formatPrefix: String, algorithmConfig: JSONObject): List<String> {
        // The linked set keeps the defaults first and removes duplicates, so a config key that
        // normalizes to an existing slot such as h1 adds nothing new.
        val slotKeys = linkedSetOf<String>()
        slotKeys.addAll(DEFAULT_SLOT_KEYS)
        // 从 ad_<prefix>_max_id_* 中按字段名动态推导出实际展开的 slot key。
        val maxIdPrefix = "ad_${formatPrefix}_max_id_"
        // JSONObject key order does not matter, because the final list is sorted.
        val iterator = algorithmConfig.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (!key.startsWith(maxIdPrefix)) {
                continue
            }
            val rawSlotKey = key.removePrefix(maxIdPrefix)
            // For example "M" gives m1 and " H3 " gives h3. "x1", "h0" and a bare "h" give null
            // and are only logged.
            val slotKey = normalizeSlotKey(rawSlotKey)
            if (slotKey == null) {
                DGAdLog.e(TAG, "忽略无法识别的广告单元配置, key=$key, slot=$rawSlotKey")
                continue
            }
            slotKeys.add(slotKey)
        }
        // The index is compared as a number, so {h1, h2, h10, m1, m2, l1} sorts as h1, h2, h10,
        // m1, m2, l1, not as plain strings would order it.
        return slotKeys.sortedWith(compareBy<String>({ tierOrder(it) }, { slotIndex(it) }))
    }

    /**
     * 将广告类型映射为配置前缀。
     */
    private fun formatPrefix(adType: DGAdType): String? {
        // Only these two types get a prefix; both public entry points return early for the rest.
        return when (adType) {
            DGAdType.RewardedVideo -> "rv"
            DGAdType.Interstitial -> "fs"
            else -> null
        }
    }

    /**
     * 获取当前槽位可用的 MAX ID 键集合，并兼容 fs 的缩写键。
     */
    private fun maxIdKeys(formatPrefix: String, slotKey: String): List<String> {
        return slotSpecificKeys(formatPrefix, slotKey, "ad_${formatPrefix}_max_id_")
    }

    /**
     * 获取当前槽位可用的 APS ID 键集合，并兼容 fs 的缩写键。
     */
    private fun apsIdKeys(formatPrefix: String, slotKey: String): List<String> {
        return slotSpecificKeys(formatPrefix, slotKey, "ad_${formatPrefix}_aps_id_")
    }

    /**
     * 获取当前槽位可用的请求间隔键集合，并兼容 fs 的缩写键。
     */
    private fun intervalKeys(formatPrefix: String, slotKey: String): List<String> {
        return slotSpecificKeys(formatPrefix, slotKey, "ad_${formatPrefix}_max_", suffix = "_request_interval")
    }

    /**
     * 获取当前槽位可用的首次延迟键集合，并兼容 fs 的缩写键。
     */
    private fun startDelayKeys(formatPrefix: String, slotKey: String): List<String> {
        return slotSpecificKeys(formatPrefix, slotKey, "ad_${formatPrefix}_max_", suffix = "_request_start_delay")
    }

    /**
     * 统一生成某个 slot 的完整字段键名。
     */
    private fun slotSpecificKeys(
        formatPrefix: String,
        slotKey: String,
        prefix: String,
        suffix: String = ""
    ): List<String> {
        // Example: prefix "ad_fs_max_", slot m1 and suffix "_request_interval" give
        // ad_fs_max_m1_request_interval first, then ad_fs_max_m_request_interval. The full key is
        // tried first.
        val key = "$prefix$slotKey$suffix"
        if (formatPrefix == "fs" && slotKey == "m1") {
            return listOf(key, "$prefix" + "m$suffix")
        }
        return listOf(key)
    }

    /**
     * 将配置中的 slot 标识规范化为内部统一格式，例如 h1、m1、l1。
     */
    private fun normalizeSlotKey(slotKey: String): String? {
        // Trimming and lowercasing let " H2 " and "h2" name the same slot.
        val normalized = slotKey.trim().lowercase()
        if (normalized == "m") {
            return "m1"
        }
        val tierKey = normalized.firstOrNull() ?: return null
        if (tierKey != 'h' && tierKey != 'm' && tierKey != 'l') {
            return null
        }
        // Leading zeros collapse, so "h01" becomes h1. That key then merges with the default h1 in
        // the set, but the config field is still looked up as ad_<prefix>_max_id_h1.
        val index = normalized.drop(1).toIntOrNull() ?: return null
        if (index <= 0) {
            return null
        }
        return "$tierKey$index"
    }

    /**
     * 根据槽位标识映射广告层级。
     */
    private fun toTier(slotKey: String): DGAdGrade {
        // Slot keys from collectSlotKeys always start with h, m or l, so Unknown only occurs for
        // keys from other callers.
        return when (slotKey.firstOrNull()) {
            'h' -> DGAdGrade.High
            'm' -> DGAdGrade.Middle
            'l' -> DGAdGrade.Low
            else -> DGAdGrade.Unknown
        }
    }

    /**
     * 根据槽位标识计算层级顺序。
     */
    private fun tierOrder(slotKey: String): Int {
        // Unknown first letters sort after all known tiers.
        return when (slotKey.firstOrNull()) {
            'h' -> 0
            'm' -> 1
            'l' -> 2
            else -> Int.MAX_VALUE
        }
    }

    /**
     * 提取槽位中的数字索引。
     */
    private fun slotIndex(slotKey: String): Int {
        // Non-numeric suffixes sort last within their tier.
        return slotKey.drop(1).toIntOrNull() ?: Int.MAX_VALUE
    }

    /**
     * 解析请求重试间隔配置。
     */
    private fun parseRetryIntervals(value: Any?): List<Int> {
        // Invalid entries are dropped one by one. For example "5, 10,abc,-3" gives [5, 10], and
        // the number 3.7 gives [3] because parsePositiveInt truncates.
        val intervals = when (value) {
            is JSONArray -> {
                buildList {
                    for (index in 0 until value.length()) {
                        parsePositiveInt(value.opt(index))?.let(::add)
                    }
                }
            }

            is String -> {
                value.split(",").mapNotNull { item -> parsePositiveInt(item) }
            }

            is Number -> listOfNotNull(parsePositiveInt(value))
            else -> emptyList()
        }
        // An empty result, including an absent key where value is null, returns
        // DEFAULT_RETRY_INTERVALS and logs an error.
        if (intervals.isNotEmpty()) {
            return intervals
        }
        DGAdLog.e(TAG, "请求重试间隔为空或非法, 使用默认值=${DEFAULT_RETRY_INTERVALS}, raw=$value")
        return DEFAULT_RETRY_INTERVALS
    }

    /**
     * 解析槽位首次请求延迟配置。
     */
    private fun parseStartDelay(value: Any?): Int {
        return parseNonNegativeInt(value, DEFAULT_START_DELAY)
    }

    /**
     * 解析并归一化填充率配置。
     */
    private fun parseFillRate(value: Any?, defaultValue: Double = 0.0): Double {
        // Values above 1.0 count as percentages: 15 gives 0.15 and 0.3 stays 0.3. Exactly 1 means
        // 100%, not 1%. The defaults 15.0, 30.0 and 80.0 also go through this division and become
        // 0.15, 0.3 and 0.8.
        val parsedValue = parseDouble(value) ?: defaultValue
        val normalizedValue = if (parsedValue > 1.0) {
            parsedValue / 100.0
        } else {
            parsedValue
        }.also { normalized ->
            if (parseDouble(value) != null && parsedValue > 1.0) {
                DGAdLog.d(TAG, "填充率按百分比归一化, raw=$parsedValue, normalized=$normalized")
            }
        }
        // Clamping catches results that are still out of range, e.g. 250 gives 2.5 and becomes
        // 1.0, and -0.2 becomes 0.0; both cases log an error.
        val safeValue = normalizedValue.coerceIn(0.0, 1.0)
        if (safeValue != normalizedValue) {
            DGAdLog.e(TAG, "填充率超出范围, raw=$parsedValue, normalized=$normalizedValue, clamped=$safeValue")
        }
        return safeValue
    }

    /**
     * 输出配置解析结果日志。
     */
    private fun logParseResult(algoAdTypeConfig: AlgoAdTypeConfig) {
        // Logs once per parse, after all units are built, with each unit as a compact key=value
        // record.
        val adUnitsText = algoAdTypeConfig.adUnits.joinToString(prefix = "[", postfix = "]") { adUnit ->
            adUnit.toLogString()
        }
        DGAdLog.d(
            TAG,
            "maxAlgo-01 配置解析完成, adType=${algoAdTypeConfig.adType.name}, " +
                "adUnitCount=${algoAdTypeConfig.adUnits.size}, adUnits=$adUnitsText"
        )
    }

    /**
     * 组装单个广告单元的日志字符串。
     */
    private fun AlgoAdUnit.toLogString(): String {
        return "{slot=$key,tier=${tier.name},priority=$priority,maxUnitId=$maxUnitId,apsUnitId=${apsUnitId.orEmpty()}," +
            "startDelay=$startDelaySeconds,retry=$retryIntervalsSeconds}"
    }

    /**
     * 解析布尔配置值，未命中时返回默认值。
     */
    private fun parseBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
        // Only the string "true" in any case counts as true, so "1" or "yes" as strings give
        // false. A number gives true when its truncated integer is not zero. Absent or JSON null
        // values use the default.
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().equals("true", ignoreCase = true)
            else -> defaultValue
        }
    }

    /**
     * 解析非负整数配置值，非法时返回默认值。
     */
    private fun parseNonNegativeInt(value: Any?, defaultValue: Int = 0): Int {
        // Numbers truncate, so 2.9 becomes 2. The string "2.5" fails toIntOrNull and gets the
        // default, as do negatives.
        val parsedValue = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
        return if (parsedValue != null && parsedValue >= 0) parsedValue else defaultValue
    }

    /**
     * 解析正整数配置值，非法时返回空。
     */
    private fun parsePositiveInt(value: Any?): Int? {
        val parsedValue = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
        // Zero and negative values give null, so they are dropped from retry lists.
        return parsedValue?.takeIf { it > 0 }
    }

    /**
     * 解析浮点数配置值，非法时返回空。
     */
    private fun parseDouble(value: Any?): Double? {
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
    }

    /**
     * 返回第一个非空字符串配置。
     */
    private fun firstNonBlank(config: JSONObject, keys: List<String>): String? {
        // The sequence stops at the first key whose value is non-blank after toString and trim. A
        // blank full fs/m1 key therefore falls through to the short key, and a numeric ID such as
        // 123 becomes "123".
        return keys.asSequence().mapNotNull { key ->
            optExistingValue(config, key)
        }.map { value -> value.toString().trim() }.firstOrNull { value -> value.isNotEmpty() }
    }

    /**
     * 返回第一个已存在的配置值。
     */
    private fun firstExistingValue(config: JSONObject, keys: List<String>): Any? {
        // Returns the first present, non-null value even when it later fails to parse. An
        // unparsable full key hides a valid short key, and parsing then falls back to the
        // defaults.
        keys.forEach { key ->
            optExistingValue(config, key)?.let { return it }
        }
        return null
    }

    /**
     * 判断是否存在任一候选键。
     */
    private fun hasAny(config: JSONObject, keys: List<String>): Boolean {
        if (keys.isEmpty()) {
            return false
        }
        // has also returns true for a key set to JSON null, so an explicit null counts as present
        // and makes parseAdUnit log the skip.
        return keys.any(config::has)
    }

    /**
     * 读取已存在且非 JSONObject.NULL 的配置值。
     */
    private fun optExistingValue(config: JSONObject, key: String): Any? {
        // Checking has first means absent keys and explicit JSON null both come back as Kotlin
        // null, and callers treat them the same.
        if (!config.has(key)) {
            return null
        }
        // opt returns JSONObject.NULL for an explicit null, which is mapped to Kotlin null below.
        val value = config.opt(key)
        return if (value == JSONObject.NULL) {
            null
        } else {
            value
        }
    }

    companion object {
        private const val TAG = "MaxAlgo01ConfigParser"
        /**
         * These slots are always considered even when the config omits them; without a MAX ID they
         * are dropped quietly.
         */
        private val DEFAULT_SLOT_KEYS = listOf("h1", "h2", "m1", "l1")
        /**
         * Seconds between retry attempts, used whenever no valid interval list is configured.
         */
        private val DEFAULT_RETRY_INTERVALS = listOf(2, 4, 8, 16, 32)
        private const val DEFAULT_START_DELAY = 0
        private const val DEFAULT_HIGH_TIER_CACHE = 2
        private const val DEFAULT_MID_LOW_TIER_CACHE = 1
        private const val DEFAULT_LOCK_ENABLED = false
        /**
         * Fill rate defaults are in percent and pass through parseFillRate's division, so 15.0
         * becomes 0.15.
         */
        private const val DEFAULT_H2_FILL_RATE = 15.0
        private const val DEFAULT_H1_LOCK_H2_FAIL_THRESHOLD = 1
        private const val DEFAULT_H1_LOCK_H1_FAIL_THRESHOLD = 20
        private const val DEFAULT_M1_FILL_RATE = 30.0
        private const val DEFAULT_H2_LOCK_M1_FAIL_THRESHOLD = 1
        private const val DEFAULT_H2_LOCK_H2_FAIL_THRESHOLD = 14
        private const val DEFAULT_L1_FILL_RATE = 80.0
        private const val DEFAULT_M1_LOCK_L1_FAIL_THRESHOLD = 1
        private const val DEFAULT_M1_LOCK_M1_FAIL_THRESHOLD = 3
        /**
         * Lock durations are in hours, matching the *LockTimeHours fields they fill.
         */
        private const val DEFAULT_H2_LOCK_TIME_HOURS = 6
        private const val DEFAULT_M1_LOCK_TIME_HOURS = 6
        private const val DEFAULT_L1_LOCK_TIME_HOURS = 6
        private const val DEFAULT_UNLOCK_FAIL_RESET = false
    }
}
