/*
 * Reads an ad configuration JSON object: it lists the mediation entries, returns each entry's
 * config, and reads per-ad-type limits from the globalConfig section. When a mediation_DynamicMax
 * entry is present, it stands in for mediation_Max both in the list and in config lookups. The
 * three getSubs methods follow one pattern and fall back to a fixed default when globalConfig, the
 * ad type's section or the key is missing.
 */
package com.melteno.griffin.parse

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

class GlobalConfigParse(private val result: JSONObject) {

    companion object {
        private const val TAG = "AdCacheManager"
        private const val KEY_MEDIATION_MAX = "mediation_Max"
        private const val KEY_MEDIATION_DYNAMIC_MAX = "mediation_DynamicMax"
    }

    /** 获取所有中介 */
    fun getMediation(): ArrayList<String> {
        val result = arrayListOf<String>()
        // Checked before the loop so that mediation_Max can be added afterwards even when only the
        // dynamic entry exists.
        val dynamicMax = this@GlobalConfigParse.result.optJSONObject(KEY_MEDIATION_DYNAMIC_MAX) != null
        val keys = this@GlobalConfigParse.result.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key == KEY_MEDIATION_DYNAMIC_MAX) {
                continue
            }
            // This is a substring match, so every key containing "mediation" is listed, in the
            // order the key iterator gives.
            if (key.contains("mediation"))
                result.add(key)
        }
        // 存在 mediation_DynamicMax 时, 保证列表中有 mediation_Max
        if (dynamicMax && !result.contains(KEY_MEDIATION_MAX))
            result.add(KEY_MEDIATION_MAX)
        return result
    }

    /** 获取某个中介的配置 */
    fun getConfig(key: String): JSONObject? {
        // mediation_Max 优先使用 mediation_DynamicMax 的配置
        if (key == KEY_MEDIATION_MAX) {
            // With both mediation_Max and mediation_DynamicMax present, a request for
            // mediation_Max gets the dynamic object. The plain entry is used only when the dynamic
            // one is absent or not an object.
            val dnaConfig = this@GlobalConfigParse.result.optJSONObject(KEY_MEDIATION_DYNAMIC_MAX)
            if (dnaConfig != null)
                return dnaConfig
        }
        return result.optJSONObject(key)
    }

    // 全局配置
    fun getGlobalConfig():JSONObject? {
      return result.optJSONObject("globalConfig")
    }

    fun getInfo():JSONObject? {
        return result.optJSONObject("info")
    }

    // 第三方补充次数限制
   fun getSubsMaxPresents(adType: DGAdType):Int {
       // For example, globalConfig {"fullscreen":{"tp_max_show":3}} gives 3 for Interstitial.
       // Banner finds no banner section and gets 1, and any ad type outside the three cases maps
       // to null and then 1. The inner return exits with the whole when, let and elvis chain.
       return getGlobalConfig()?.let {
           return when(adType) {
                DGAdType.Interstitial -> it.optJSONObject("fullscreen" )?.optInt("tp_max_show",1)
                DGAdType.RewardedVideo ->  it.optJSONObject("rewardVideo")?.optInt("tp_max_show",1)
                DGAdType.Banner -> it.optJSONObject("banner")?.optInt("tp_max_show",1)
                else -> null
           }?.let {
               // Also logs optInt's default when the section exists but the key is absent.
               DGAdLog.d(TAG,"第三方补充次数限制:${it}")
               it
           } ?: 1
       } ?: let {
           DGAdLog.e(TAG,"错误, 全局配置为空")
           1
       }
    }
   // 超时重制刷新时间
    fun getSubsLimit(adType: DGAdType):Int {
        // This is the same lookup as getSubsMaxPresents, using key tp_queue_time and default 2.
        return getGlobalConfig()?.let {
            return when(adType) {
                DGAdType.Interstitial -> it.optJSONObject("fullscreen" )?.optInt("tp_queue_time",2)
                DGAdType.RewardedVideo ->  it.optJSONObject("rewardVideo")?.optInt("tp_queue_time",2)
                DGAdType.Banner -> it.optJSONObject("banner")?.optInt("tp_queue_time",2)
                else -> null
            }?.let {
                DGAdLog.d(TAG,"超时重制配置时间:${it}")
                it
            } ?: 2
        } ?: let {
            DGAdLog.e(TAG,"错误, 全局配置为空")
            2
        }
    }
    // 第三方折扣率配置
    fun getSubsDiscount(adType: DGAdType):Double {
        // Reads tp_ecpm_off as a Double through the same fallbacks, so a missing setting yields
        // 1.0.
        return getGlobalConfig()?.let {
            return when(adType) {
                DGAdType.Interstitial -> it.optJSONObject("fullscreen" )?.optDouble("tp_ecpm_off",1.0)
                DGAdType.RewardedVideo ->  it.optJSONObject("rewardVideo")?.optDouble("tp_ecpm_off",1.0)
                DGAdType.Banner -> it.optJSONObject("banner")?.optDouble("tp_ecpm_off",1.0)
                else -> null
            }?.let {
                DGAdLog.d(TAG,"三方折扣率配置:${it}")
                it
            } ?: 1.0
        } ?: let {
            DGAdLog.e(TAG,"错误, 全局配置为空")
            1.0
        }
    }
}
