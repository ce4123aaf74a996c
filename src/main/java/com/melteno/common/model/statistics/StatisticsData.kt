package com.melteno.common.model.statistics

import android.os.Bundle
import android.os.Parcelable
import com.melteno.common.model.event.ExtraEventRuleIdFactory
import com.melteno.common.model.event.LgData
import com.melteno.common.model.event.LgrData
import kotlinx.parcelize.Parcelize
import kotlin.reflect.full.memberProperties

@Parcelize
data class StatisticsData(
    // 时间窗口
    // Time window
    val timeWindow: Int,
    // 时间窗口内的总收入
    // Total revenue within the time window
    val ltv: Double,
    // 总游戏时长
    // Total game duration
    val gameDuration: Int,
    // 启动频率
    // Launch frequency
    val appOpenFrequency: Int,
    // 广告展示次数（不含横幅）
    // Ad display count (excluding banners)
    val adCountNoBanner: Int,
    // 广告点击次数
    // Ad click count
    val adClicksNoBanner: Int,
    // 胜利次数
    // Victory count
    val victoryCount: Int,
    // 广告激励次数
    // Ad reward count
    val rewardAdCount: Int,
    // 登录天数
    // Login days
    val loginDay: Int = 1,
    val advancedInterstitialRewardedAdCount: Int,
    val anyInterstitialAdCount: Int,
    val mixedInterstitialAdCount: Int,
    // 中阶插屏激励视频数量
    // Number of intermediate interstitial rewarded videos
    val intermediateInterstitialRewardedAdCount: Int,
    val day1TopRank: Int,
    val absoluteRevenueMultiplier: Double,
    // 玩家等级
    // Player level
    val playerLevel: Int = 0,
    // 每天平均比赛排名
    // Average daily match ranking
    val averageDayRank: Map<Int, Int> = mapOf(),
    // LTV 增长信息
    // LTV growth info
    val ltvGrowthInfo: LgData? = null,
    val lgrInfo: LgrData? = null,
    val lgrUtc0Info: LgrData? = null,
    // 每一天的LTV
    // Daily LTV
    val ltvByDay: Map<Int, Double> = mapOf(),
    // 每一天的LTV UTC0
    // Daily LTV (UTC0)
    val ltvByDayUtc: Map<Int, Double> = mapOf(),
    // 额外事件及其发生次数
    // Extra events and their occurrence counts
    val extraEvents: Map<String, Int> = mapOf()
) : Parcelable {

    // 提供 minus 方法
    // Provide minus method
    fun minus(other: StatisticsData): StatisticsData {
        // Field-by-field delta of this minus other. Counters and doubles are subtracted and may go
        // negative (ltv 5.0 - 3.5 = 1.5, victoryCount 7 - 10 = -3). Int subtraction wraps on
        // overflow. timeWindow and the growth info come from this instance unchanged.
        return StatisticsData(
            timeWindow = timeWindow,
            ltv = ltv - other.ltv,
            gameDuration = gameDuration - other.gameDuration,
            appOpenFrequency = appOpenFrequency - other.appOpenFrequency,
            adCountNoBanner = adCountNoBanner - other.adCountNoBanner,
            adClicksNoBanner = adClicksNoBanner - other.adClicksNoBanner,
            victoryCount = victoryCount - other.victoryCount,
            rewardAdCount = rewardAdCount - other.rewardAdCount,
            loginDay = loginDay, // 直接取当前值，不做差值计算 // Takes current value without delta calculation
            advancedInterstitialRewardedAdCount = advancedInterstitialRewardedAdCount - other.advancedInterstitialRewardedAdCount,
            anyInterstitialAdCount = anyInterstitialAdCount - other.anyInterstitialAdCount,
            mixedInterstitialAdCount = mixedInterstitialAdCount - other.mixedInterstitialAdCount,
            intermediateInterstitialRewardedAdCount = intermediateInterstitialRewardedAdCount - other.intermediateInterstitialRewardedAdCount,
            day1TopRank = day1TopRank - other.day1TopRank,
            absoluteRevenueMultiplier = absoluteRevenueMultiplier - other.absoluteRevenueMultiplier,
            playerLevel = playerLevel, // 直接取当前值，不做差值计算 // Takes current value without delta calculation
            averageDayRank = averageDayRank, // 直接取当前值，不做差值计算 // Takes current value without delta calculation
            ltvGrowthInfo = ltvGrowthInfo,
            lgrInfo = lgrInfo,
            lgrUtc0Info = lgrUtc0Info,
            ltvByDay = ltvByDay, // 每日 LTV 直接取当前值 // Takes current daily LTV directly
            ltvByDayUtc = ltvByDayUtc, // 每日 LTV 直接取当前值 // Takes current daily LTV directly
            extraEvents = mapOf() // 重置额外事件 // Resets extra events
        )
    }

    // 转换为 Bundle
    // Convert to Bundle
    fun toBundle(): Bundle {
        return Bundle().apply {
            // Keys match the property names so that fromBundle can read the same values back.
            putInt("timeWindow", timeWindow)
            putDouble("ltv", ltv)
            putInt("gameDuration", gameDuration)
            putInt("appOpenFrequency", appOpenFrequency)
            putInt("adCountNoBanner", adCountNoBanner)
            putInt("adClicksNoBanner", adClicksNoBanner)
            putInt("victoryCount", victoryCount)
            putInt("rewardAdCount", rewardAdCount)
            putInt("loginDay", loginDay)
            putInt("advancedInterstitialRewardedAdCount", advancedInterstitialRewardedAdCount)
            putInt("anyInterstitialAdCount", anyInterstitialAdCount)
            putInt("mixedInterstitialAdCount", mixedInterstitialAdCount)
            putInt(
                "intermediateInterstitialRewardedAdCount",
                intermediateInterstitialRewardedAdCount
            )
            putInt("day1TopRank", day1TopRank)
            putDouble("absoluteRevenueMultiplier", absoluteRevenueMultiplier)
            putInt("playerLevel", playerLevel)
            // Maps are stored as their text form, not as maps. Copying into a HashMap gives the
            // "{k=v, ...}" format, with entry order set by hashing.
            putString("averageDayRank", HashMap(averageDayRank).toString())
            // A null growth field is stored as the string "null", never as a missing key.
            putString("ltvGrowthInfo", ltvGrowthInfo.toString())
            putString("lgrInfo", lgrInfo.toString())
            putString("lgrUtc0Info", lgrUtc0Info.toString())
            putString("ltvByDay", HashMap(ltvByDay).toString())
            putString("ltvByDayUtc", HashMap(ltvByDayUtc).toString())
            putString("extraEvents", HashMap(extraEvents).toString())
        }
    }

    // 提供 get 方法用于动态获取属性值
    // Provide get method for dynamic property value retrieval
    fun getPropertyValue(propertyName: String): Any? {
        // 使用反射按名称查找属性
        // Looks up the property by name via reflection
        val property = StatisticsData::class.memberProperties.find { it.name == propertyName }
        // Returns null both when no property has this name and when the matching property holds
        // null. The lookup needs kotlin-reflect at runtime.
        return property?.get(this)
    }

    /**
     * Holds only the Int counters under short keys. ltv, gameDuration, the doubles and the maps
     * are left out.
     */
    fun getStateDict(): HashMap<String, Int> {
        val stateDict = HashMap<String, Int>()
        stateDict["dj"] = playerLevel
        stateDict["pc"] = appOpenFrequency
        stateDict["a"] = adCountNoBanner
        stateDict["ca"] = adClicksNoBanner
        stateDict["yx"] = victoryCount
        stateDict["r"] = rewardAdCount
        stateDict["ga"] = advancedInterstitialRewardedAdCount
        stateDict["rf"] = anyInterstitialAdCount
        stateDict["mf"] = mixedInterstitialAdCount
        stateDict["za"] = intermediateInterstitialRewardedAdCount
        // Extra events keyed by a rule id are left out
        for ((key, value) in extraEvents) {
            // Extra events are copied after the fixed keys, so an event named like a fixed key,
            // such as "a", overwrites that counter.
            if (!ExtraEventRuleIdFactory.isRuleId(key)) {
                stateDict[key] = value
            }
        }
        return stateDict
    }

    companion object {
        /**
         * Lets Java callers use StatisticsData.fromBundle(...) without going through Companion.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle?): StatisticsData? {
            // A null bundle yields null instead of a zero-filled instance.
            if (bundle == null) return null
            // A missing int or double key reads back as 0 or 0.0. That makes loginDay 0 rather
            // than its default of 1. Fields not read here take their constructor defaults.
            return StatisticsData(
                timeWindow = bundle.getInt("timeWindow"),
                ltv = bundle.getDouble("ltv"),
                gameDuration = bundle.getInt("gameDuration"),
                appOpenFrequency = bundle.getInt("appOpenFrequency"),
                adCountNoBanner = bundle.getInt("adCountNoBanner"),
                adClicksNoBanner = bundle.getInt("adClicksNoBanner"),
                victoryCount = bundle.getInt("victoryCount"),
                rewardAdCount = bundle.getInt("rewardAdCount"),
                loginDay = bundle.getInt("loginDay"),
                advancedInterstitialRewardedAdCount = bundle.getInt("advancedInterstitialRewardedAdCount"),
                anyInterstitialAdCount = bundle.getInt("anyInterstitialAdCount"),
                mixedInterstitialAdCount = bundle.getInt("mixedInterstitialAdCount"),
                intermediateInterstitialRewardedAdCount = bundle.getInt("intermediateInterstitialRewardedAdCount"),
                day1TopRank = bundle.getInt("day1TopRank"),
                absoluteRevenueMultiplier = bundle.getDouble("absoluteRevenueMultiplier"),
                playerLevel = bundle.getInt("playerLevel"),
                // toBundle stored the maps as their "{k=v, ...}" text.
                averageDayRank = bundle.getString("averageDayRank").toMap { it.toInt() }.mapKeys { it.key.toInt() },
                ltvByDay = bundle.getString("ltvByDay").toMap { it.toDouble() }.mapKeys { it.key.toInt() },
                ltvByDayUtc = bundle.getString("ltvByDayUtc").toMap { it.toDouble() }.mapKeys { it.key.toInt() },
                extraEvents = bundle.getString("extraEvents").toMap { it.toInt() }
            )
        }

        private fun <V> String?.toMap(value: (String) -> V): Map<String, V> =
            this?.removeSurrounding("{", "}")?.split(", ")?.filter { it.contains('=') }
                ?.associate { it.substringBefore('=') to value(it.substringAfter('=')) } ?: emptyMap()
    }
}
