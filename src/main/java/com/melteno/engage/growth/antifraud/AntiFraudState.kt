package com.melteno.engage.growth.antifraud

import com.melteno.common.UserPrefs
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONException
import org.json.JSONObject

/**
 * AntiFraud 模块的本地状态层（基于 [UserPrefs]）。
 *
 * 数据按"安装后第 N 天"分桶（N 由 [InstallDay.current] 决定），共 0~[MAX_DAY] 七桶。
 * 各桶独立累计，互不覆盖。
 *
 * 键设计：`af_day<N>_*`，N 范围 0~[MAX_DAY]。
 * 仅在 day ∈ [0, [MAX_DAY]] 时累计，超出范围直接丢弃。
 *
 * 存储策略：计数走 int，金额走 **long（×1e10）**。
 *  - long 为有符号 64 位，满量程 ~9.2e18；金额 ×1e10 后上限约 9.2e8；
 *  - 避免 Double 累加的浮点误差。
 */
internal object AntiFraudState {

    /** 装机第 0~[MAX_DAY] 天各做一套桶。 */
    const val MAX_DAY: Int = 6

    private const val KEY_TOTAL_SESSION_MS = "af_total_session_ms"
    /**
     * Highest day already reported; the default -1 makes day 0 the first day flushed.
     */
    private const val KEY_LAST_REPORTED = "af_last_reported_install_day"
    private const val KEY_MODULE_STATE = "af_module_state"

    /**
     * [isModuleEnabled] 状态存储：仅区分「未初始化 / 启用 / 禁用」。
     * - 0（[STATE_UNSET]）：未初始化，[isModuleEnabled] 返回 null。
     * - 1（[STATE_ENABLED]）：true，模块运行。
     * - -1（[STATE_DISABLED]）：false，模块不运行。
     */
    private const val STATE_UNSET: Int = 0
    private const val STATE_ENABLED: Int = 1
    private const val STATE_DISABLED: Int = -1

    /** "none" 桶：广告位置为负数或渠道为空时使用。 */
    private const val NONE_BUCKET = "none"

    /** 金额放大倍数 1e10，long 满量程 ≈ 9.2e8，避免浮点累加误差。 */
    private const val REVENUE_SCALE_DIGITS = 10

    private fun startCountKey(day: Int) = "af_day${day}_start_count"
    private fun finishCountKey(day: Int) = "af_day${day}_finish_count"
    private fun fsCountKey(day: Int) = "af_day${day}_fs_count"

    /** 全屏广告金额，存为 ×1e10 的 long。 */
    private fun fsRevenueScaledKey(day: Int) = "af_day${day}_fs_revenue_scaled_1e10"
    private fun rvCountKey(day: Int) = "af_day${day}_rv_count"

    /** 激励视频金额，存为 ×1e10 的 long。 */
    private fun rvRevenueScaledKey(day: Int) = "af_day${day}_rv_revenue_scaled_1e10"

    /**
     * 当日累计会话时长（毫秒）。跟 [getTotalSessionMillis] 的区别：
     *  - [getTotalSessionMillis] 是**全部会话累计**，跟装机天数无关，不分桶；
     *  - [sessionMsKey] 是**按装机天分桶的累计**。
     * 两者都由 [addSessionMillis] 累加。
     */
    private fun sessionMsKey(day: Int) = "af_day${day}_session_ms"

    /** 全屏广告按位署+渠道细分计数，JSON 对象 `{"ad_pos_3":3,"ad_platform_admob":3}`。 */
    private fun fsBreakdownKey(day: Int) = "af_day${day}_fs_breakdown"

    /** 激励视频按位署+渠道细分计数，同 [fsBreakdownKey]。 */
    private fun rvBreakdownKey(day: Int) = "af_day${day}_rv_breakdown"

    /**
     * 各指标递增，day 越界（< 0 或 > [MAX_DAY]）时直接丢弃。
     * 仅 [addSessionMillis] 在 day >= 0 时会先累积到 [getTotalSessionMillis]。
     */

    @Synchronized
    fun incrementStartCount(day: Int) {
        if (!withinWindow(day)) return
        val k = startCountKey(day)
        // The read-increment-write stays atomic only through @Synchronized on this object.
        UserPrefs.setIntegerForKey(k, UserPrefs.getIntegerForKey(k, 0) + 1)
    }

    @Synchronized
    fun incrementFinishCount(day: Int) {
        if (!withinWindow(day)) return
        val k = finishCountKey(day)
        UserPrefs.setIntegerForKey(k, UserPrefs.getIntegerForKey(k, 0) + 1)
    }

    @Synchronized
    fun addFsShow(day: Int, revenue: Double, adPos: Int, adPlatform: String?) {
        if (!withinWindow(day)) return
        val cKey = fsCountKey(day)
        UserPrefs.setIntegerForKey(cKey, UserPrefs.getIntegerForKey(cKey, 0) + 1)
        val rKey = fsRevenueScaledKey(day)
        // Revenue is scaled before adding so the sum stays exact; 0.25 adds 2500000000.
        UserPrefs.setLongForKey(rKey, UserPrefs.getLongForKey(rKey, 0L) + revenueToScaledValue(revenue))
        incrementBreakdown(fsBreakdownKey(day), adPos, adPlatform)
    }

    @Synchronized
    fun addRvShow(day: Int, revenue: Double, adPos: Int, adPlatform: String?) {
        if (!withinWindow(day)) return
        val cKey = rvCountKey(day)
        UserPrefs.setIntegerForKey(cKey, UserPrefs.getIntegerForKey(cKey, 0) + 1)
        val rKey = rvRevenueScaledKey(day)
        UserPrefs.setLongForKey(rKey, UserPrefs.getLongForKey(rKey, 0L) + revenueToScaledValue(revenue))
        incrementBreakdown(rvBreakdownKey(day), adPos, adPlatform)
    }

    /**
     * 累加毫秒级会话时长。
     * - day < 0 或 ms <= 0 时整体丢弃；
     * - 总累计：不分桶，累加到 [getTotalSessionMillis]；
     * - 当日累计：仅 day ∈ [0, [MAX_DAY]] 内分到 [sessionMsKey]。
     */
    @Synchronized
    fun addSessionMillis(day: Int, ms: Long) {
        // Non-positive durations change neither the total nor any day bucket.
        if (day < 0 || ms <= 0) return
        UserPrefs.setLongForKey(
            KEY_TOTAL_SESSION_MS,
            UserPrefs.getLongForKey(KEY_TOTAL_SESSION_MS, 0L) + ms,
        )
        // The total above is already updated here, so sessions after day 6 still grow it while no
        // day bucket changes.
        if (!withinWindow(day)) return
        val k = sessionMsKey(day)
        UserPrefs.setLongForKey(k, UserPrefs.getLongForKey(k, 0L) + ms)
    }

    /* — 读接口 — */

    /** day 越界 → 0。 */
    fun getStartCount(day: Int): Int = if (withinWindow(day)) UserPrefs.getIntegerForKey(startCountKey(day), 0) else 0
    fun getFinishCount(day: Int): Int = if (withinWindow(day)) UserPrefs.getIntegerForKey(finishCountKey(day), 0) else 0
    fun getFsCount(day: Int): Int = if (withinWindow(day)) UserPrefs.getIntegerForKey(fsCountKey(day), 0) else 0
    /** day 越界 → 0（scale 10）。 */
    fun getFsRevenue(day: Int): BigDecimal =
        if (withinWindow(day))
            /**
             * A stored 123456789 reads back as 0.0123456789.
             */
            scaledValueToRevenue(UserPrefs.getLongForKey(fsRevenueScaledKey(day), 0L))
        else zeroRevenue()
    fun getRvCount(day: Int): Int = if (withinWindow(day)) UserPrefs.getIntegerForKey(rvCountKey(day), 0) else 0
    fun getRvRevenue(day: Int): BigDecimal =
        if (withinWindow(day))
            scaledValueToRevenue(UserPrefs.getLongForKey(rvRevenueScaledKey(day), 0L))
        else zeroRevenue()

    /**
     * 全屏广告按位署+渠道的细分计数。键格式 `ad_pos_<g>` / `ad_platform_<p>`，
     * 由 [incrementBreakdown] 写入；day 越界 / 无事件返回空 map。
     */
    fun getFsEventExtras(day: Int): Map<String, Int> =
        if (withinWindow(day)) readCountMap(fsBreakdownKey(day)) else emptyMap()

    /** 同 [getFsEventExtras]，激励视频维度。 */
    fun getRvEventExtras(day: Int): Map<String, Int> =
        if (withinWindow(day)) readCountMap(rvBreakdownKey(day)) else emptyMap()

    fun getSessionMillis(day: Int): Long =
        if (withinWindow(day)) UserPrefs.getLongForKey(sessionMsKey(day), 0L) else 0L

    /** 全部会话累计毫秒时长（持久化），不分桶。 */
    fun getTotalSessionMillis(): Long =
        UserPrefs.getLongForKey(KEY_TOTAL_SESSION_MS, 0L)

    /** 已上报到的最大装机天（从未上报时为 -1）。 */
    fun getLastReportedInstallDay(): Int =
        UserPrefs.getIntegerForKey(KEY_LAST_REPORTED, -1)

    fun setLastReportedInstallDay(value: Int) {
        UserPrefs.setIntegerForKey(KEY_LAST_REPORTED, value)
    }

    /**
     * AntiFraud 模块是否启用（持久化的模式）。
     *
     *  - 返回 `null`：未初始化（首次启动或 prefs 被清空），调用方应回退到自己的默认判定
     *  - 返回 `true`：模块启用
     *  - 返回 `false`：模块不运行
     *
     * 写入路径：[GrowthAntiFraud.init] 首次判定时按 `UnitySta.isFirstOpen()` 写入（true → 模块运行）。
     */
    fun isModuleEnabled(): Boolean? {
        // Any stored value other than 1 or -1, including the default 0, reads as unset.
        return when (UserPrefs.getIntegerForKey(KEY_MODULE_STATE, STATE_UNSET)) {
            STATE_DISABLED -> false
            STATE_ENABLED -> true
            else -> null
        }
    }

    fun setModuleEnabled(enabled: Boolean) {
        UserPrefs.setIntegerForKey(KEY_MODULE_STATE, if (enabled) STATE_ENABLED else STATE_DISABLED)
    }

    /* — 内部工具 — */

    private fun withinWindow(day: Int): Boolean = day in 0..MAX_DAY

    /** 金额（double）→ ×1e10 后的 long；非正数 / NaN / 无穷记 0，超精度直接向下取整。 */
    private fun revenueToScaledValue(revenue: Double): Long {
        // Non-positive, NaN and infinite amounts add 0 to revenue, yet the callers still increment
        // the show count.
        if (revenue <= 0.0 || revenue.isNaN() || revenue.isInfinite()) return 0L
        // valueOf goes through the double's shortest decimal text, so 0.1 scales to exactly
        // 1000000000. Digits past the tenth decimal are truncated: 0.01234567890129 becomes
        // 123456789. longValueExact throws ArithmeticException for amounts above about 9.2e8.
        return BigDecimal.valueOf(revenue)
            .movePointRight(REVENUE_SCALE_DIGITS)
            .setScale(0, RoundingMode.DOWN)
            .longValueExact()
    }

    /** ×1e10 long → 金额，scale 固定 10。 */
    private fun scaledValueToRevenue(value: Long): BigDecimal =
        BigDecimal.valueOf(value, REVENUE_SCALE_DIGITS)

    /**
     * Out-of-window reads carry the same scale 10 as stored values, so equals() matches an
     * in-window zero.
     */
    private fun zeroRevenue(): BigDecimal = BigDecimal.ZERO.setScale(REVENUE_SCALE_DIGITS)

    /** 把 ad_pos (int) 归一到一个稳定 key 片段，负数归 "none" 桶。 */
    private fun posBucket(adPos: Int): String = if (adPos < 0) NONE_BUCKET else adPos.toString()

    /**
     * 把 ad_platform (String) 归一到稳定 key 片段：
     * 转小写，`[a-z0-9_]` 以外的字符替换为 `_`，最长 32 个字符。空值归 "none" 桶。
     */
    private fun platformBucket(adPlatform: String?): String {
        // Null, empty or whitespace-only names go to the none bucket.
        if (adPlatform.isNullOrBlank()) return NONE_BUCKET
        // Lowercasing first keeps capitals from being replaced, so "AdMob-Bidding" becomes
        // "admob_bidding". Names that agree in their first 32 normalised characters share one
        // counter.
        return adPlatform.lowercase()
            .replace(Regex("[^a-z0-9_]"), "_")
            .take(32)
    }

    /** 读 prefs 里的 JSON 计数 map；解析失败 / key 不存在时返回空 map。 */
    private fun readCountMap(key: String): Map<String, Int> {
        val json = UserPrefs.getStringForKey(key, "")
        // A missing key reads as the empty string and yields an empty map.
        if (json.isEmpty()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            val out = LinkedHashMap<String, Int>(obj.length())
            // A non-integer value throws JSONException, which discards the whole map, not just
            // that entry.
            for (k in obj.keys()) out[k] = obj.getInt(k)
            out
        } catch (_: JSONException) {
            emptyMap()
        }
    }

    /** 对 JSON 对象做一次读→改→写，给指定 key 计数 +1（按 ad_pos 与 ad_platform 维度各写一组）。 */
    private fun incrementBreakdown(key: String, adPos: Int, adPlatform: String?) {
        val raw = UserPrefs.getStringForKey(key, "")
        // Unparseable stored JSON restarts from an empty object, dropping that day's earlier
        // counts.
        val obj = if (raw.isEmpty()) JSONObject() else try {
            JSONObject(raw)
        } catch (_: JSONException) {
            JSONObject()
        }
        val posKey = "ad_pos_${posBucket(adPos)}"
        val platformKey = "ad_platform_${platformBucket(adPlatform)}"
        // Each show adds one to a position key and one to a platform key. The counts in each
        // dimension therefore sum to the shows recorded since the object was last empty. A first
        // show at position 3 on admob gives {"ad_pos_3":1,"ad_platform_admob":1}.
        obj.put(posKey, obj.optInt(posKey, 0) + 1)
        obj.put(platformKey, obj.optInt(platformKey, 0) + 1)
        UserPrefs.setStringForKey(key, obj.toString())
    }
}
