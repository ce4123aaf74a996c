package com.melteno.engage.growth.antifraud

import com.zenbevio.melteno.UnitySta

/**
 * "装机第 N 天"计算器。
 *
 *  - N = 当前时间与激活时间（[UnitySta.getAppActivateTime]）各自按 86400000ms 取整后的天数之差，
 *    即按 UTC 日界计算，而不是从激活时刻起的 24h 窗口。
 *  - 每次调用都重新读取激活时间，不做缓存。
 */
internal object InstallDay {

    private const val DAY_MS = 86_400_000L

    /**
     * 当前所处的"第 N 天"（N 从 0 起）。
     *
     * 当前时间早于激活时间（如系统时钟被回退）时返回 0；差值为负时也兜底为 0。
     */
    fun current(nowMs: Long = System.currentTimeMillis()): Int {
        val installTs = UnitySta.getAppActivateTime()
        if (nowMs < installTs) return 0
        // Counts the UTC midnights crossed: activation at 23:00 and now 01:00 the next day gives 1
        // after two hours.
        val dayIndex = (nowMs / DAY_MS - installTs / DAY_MS).toInt()
        return if (dayIndex < 0) 0 else dayIndex
    }
}
