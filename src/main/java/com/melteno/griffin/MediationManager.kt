/*
 * Loads one strategy helper per configured mediation entry by reflection, calls each one's init
 * with the Activity and its config, then builds an AdCacheManager from the same parse. For
 * non-banner ads, showAd asks the cache for an ad and offers it to the mock controller; otherwise
 * the helper whose mediation matches the cached ad shows it. Banners skip the cache and go to the
 * Max helper. Readiness and counts come only from the cache manager, while banner position,
 * disabling, hiding, pause and resume go to every loaded helper.
 */
package com.melteno.griffin

import android.app.Activity
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.griffin.parse.GlobalConfigParse
import java.util.Locale
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

/**
 * 广告聚合管理器，具体的广告实现均交由该类进行操作
 *
 * @param activity          上下文
 * @param globalConfigParse 全局配置管理器实例
 */
class MediationManager(private val activity: Activity, private val globalConfigParse: GlobalConfigParse) {

    companion object {
        private const val TAG = "MediationManager"
    }

    /**
     * Holds only helpers whose setup finished without an exception, in getMediation order.
     */
    private val mediationList: MutableList<MediationListener> = ArrayList()
    /**
     * Assigned after the loop, so helpers are initialized before the cache manager is built.
     */
    private var adCacheManager: AdCacheManager

    init {
        // 组装聚合实例化
        globalConfigParse.getMediation().forEach {
            try {
                DGAdLog.d(TAG, "初始化各聚合")

                // The second "_" segment of each entry names the helper: "x_Max" loads
                // com.melteno.strategy.max.MaxHelper.
                val value = it.split("_")

                // 取 key 去拿具体的类路径
                val templatePath = "com.melteno.strategy.%s.%sHelper"
                // The segment is lowercased with Locale.ROOT for the package but kept as is for
                // the class name, e.g. "a_Foo" → com.melteno.strategy.foo.FooHelper; an entry
                // without "_" fails on value[1].
                val clazz = Class.forName(String.format(templatePath, value[1].lowercase(Locale.ROOT), value[1]))
                // The primary constructor is called with no arguments. Only the class's own
                // functions are searched for init, and if none exists the instance is still added
                // uninitialized. init gets the Activity, the entry's own config, the global config
                // and the full mediation list.
                val kotlinClass = clazz.kotlin

                // 创建一个实例
                val instance = if (kotlinClass.primaryConstructor != null) {
                    // 如果有主构造函数，直接调用它
                    kotlinClass.primaryConstructor!!.call()
                } else {
                    // 如果没有主构造函数，使用 createInstance() 方法
                    kotlinClass.createInstance()
                }

                // 寻找到 init() 方法
                val method = kotlinClass.declaredFunctions.firstOrNull { it.name == "init" }

                // 针对私有函数需要设置下参数
                method?.isAccessible = true

                // 调用方法
                method?.call(instance, activity, globalConfigParse.getConfig(it), globalConfigParse.getGlobalConfig(), globalConfigParse.getMediation())

                // 添加进集合管理
                mediationList.add(instance as MediationListener)
            } catch (e: Exception) {
                // Any failure, including a class that isn't a MediationListener after init has
                // run, skips that entry after logging; the other entries still load.
                DGAdLog.e(TAG, "初始化聚合异常")
                e.printStackTrace()
            }
        }

        // 初始化广告缓存管理模块
        adCacheManager = AdCacheManager(activity, globalConfigParse)
    }

    /**
     * 显示广告
     *
     * @param token      展示标识
     * @param adPlatform 指定广告平台
     * @param adType     指定广告类型
     */
    fun showAd(token: String, adPlatform: Long?, adType: DGAdType) {
        // Banner 不走广告缓存管理，直接交给 Max 聚合
        if (adType == DGAdType.Banner) {
            // Only the first Max helper shows the banner, with no transaction id; if there is
            // none, nothing is shown.
            mediationList.forEach {
                if (it.getMediation() == DGAdMedian.Max) {
                    it.show(token, adPlatform, adType, null)
                    return
                }
            }
            return
        }

        // 先去广告缓存管理看看是否命中缓存了
        val cacheAd = adCacheManager.getCacheAd(adPlatform, adType)
        // Nothing is shown when the cache has no matching ad.
        if (cacheAd != null) {
            // 是否弹过mock广告
            if (DGAdMockAdController.showMockAd(activity, cacheAd)) {
                return
            }
            // 去对应的聚合显示
            mediationList.forEach {
                // Every helper whose mediation matches the cached ad is asked to show it, with the
                // cached transactionId.
                if (it.getMediation() == cacheAd.adMedian) {
                    it.show(token, adPlatform, adType, cacheAd.transactionId)
                }
            }
        }
    }

    /**
     * 设置 Banner 的位置
     *
     * @param isTop true：最上的，false：最下面的
     */
    fun setBannerPosition(isTop: Boolean) {
        mediationList.forEach {
            it.setBannerPosition(isTop)
        }
    }

    /**
     * 查询广告是否可以拿去显示
     *
     * @param adType  广告类型
     * @param adGrade 广告子类型
     * @return true： 命中广告
     */
    fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean {
        // Answered from the cache manager alone; helpers are not consulted.
        return adCacheManager.isAdReady(adType, adGrade, adPlatform)
    }

    /**
     * 查询对应广告类型的可用广告数量
     */
    fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int {
        return adCacheManager.countAd(adType, adGrade, adPlatform)
    }

    /**
     * 禁止广告功能
     */
    fun disableAd(adType: DGAdType) {
        mediationList.forEach {
            it.disableAd(adType)
        }
    }

    /**
     * 隐藏 Banner 的功能
     */
    fun hideBanner() {
        mediationList.forEach {
            it.hideBanner()
        }
    }

    /**
     * Forwarded to every loaded helper in list order.
     */
    fun pause() {
        mediationList.forEach {
            it.pause()
        }
    }

    fun resume() {
        mediationList.forEach {
            it.resume()
        }
    }
}
