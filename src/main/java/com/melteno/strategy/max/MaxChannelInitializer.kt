package com.melteno.strategy.max

import android.content.Context
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

/**
 * Max 三方渠道初始化调度器
 *
 * 负责在 AppLovin SDK 初始化前后，分别触发各渠道的 `beforeMaxInit` 与 `afterMaxInit`，
 * 并在 `afterMaxInit` 阶段调用 InmobiHelper 的 `inmobiDataUpload`。
 *
 * ## 反射约定
 * 本调度器通过 [ReflectionInvoker] 接口反射调用 Helper 的 `INSTANCE.beforeMaxInit()` / `afterMaxInit()`，
 * 不直接引用这些 Helper 类。
 */
object MaxChannelInitializer {

    /**
     * Used as the log tag for every channel failure.
     */
    private const val TAG = "MaxChannelInitializer"

    // ==================== 反射接口 ====================

    /**
     * 反射调用抽象
     *
     * 可通过 [beforeMaxInit] / [afterMaxInit] 的参数替换为其他实现。
     */
    interface ReflectionInvoker {
        /**
         * 反射调用指定类的单例实例上的方法
         *
         * @param className    类的全限定名（如 "com.melteno.bigmediationcombine.DGBigMediationHelper"）
         * @param methodName   要调用的方法名（如 "beforeMaxInit"）
         * @param parameterTypes 方法参数类型数组（默认空）
         * @param args          实际调用参数
         */
        fun invoke(className: String, methodName: String, parameterTypes: Array<Class<*>> = emptyArray(), vararg args: Any?)
    }

    /**
     * Each call resolves the class, its singleton and the method anew, with no caching.
     */
    private object DefaultReflectionInvoker : ReflectionInvoker {
        override fun invoke(className: String, methodName: String, parameterTypes: Array<Class<*>>, vararg args: Any?) {
            val cls = Class.forName(className)
            // Reads the static INSTANCE field that a Kotlin object declares. A class without it
            // throws NoSuchFieldException, which invokeSafely catches.
            val instance = cls.getDeclaredField("INSTANCE").get(null)
            // getMethod finds only public methods whose parameter types match exactly, e.g.
            // (Context, String) for the middle channel's afterMaxInit.
            val method = cls.getMethod(methodName, *parameterTypes)
            // Exceptions thrown by the helper arrive wrapped in InvocationTargetException, which
            // is still an Exception.
            method.invoke(instance, *args)
        }
    }

    // ==================== 三方渠道 Helper 全限定名 ====================

    private const val BIG_MEDIATION_HELPER = "com.melteno.bigmediationcombine.DGBigMediationHelper"
    private const val MIDDLE_MEDIATION_HELPER = "com.melteno.middlemediationcombine.DGMiddleMediationHelper"
    private const val LOW_MEDIATION_HELPER = "com.melteno.lowmediationcombine.DGLowMediationHelper"
    private const val RUSSIA_MEDIATION_HELPER = "com.melteno.russiamediationcombine.DGRussiaMediationHelper"
    private const val INMOBI_HELPER = "com.melteno.inmobiadapter.InmobiHelper"

    // ==================== Max SDK 初始化前置 ====================

    /**
     * Max 三方渠道 - 初始化前配置
     *
     * 依次调用四大渠道的 `beforeMaxInit`，任何渠道抛出异常（包括未引入对应 Helper 类）
     * 都只记录日志并上报，不影响后续渠道的调用。
     */
    fun beforeMaxInit(invoker: ReflectionInvoker = DefaultReflectionInvoker) {
        // Each channel runs in its own invokeSafely, so a missing helper only skips that channel.
        // The order is big, middle, low, russia.
        invokeSafely("Max 大渠道 beforeMaxInit 失败") {
            invoker.invoke(BIG_MEDIATION_HELPER, "beforeMaxInit")
        }
        invokeSafely("Max 中渠道 beforeMaxInit 失败") {
            invoker.invoke(MIDDLE_MEDIATION_HELPER, "beforeMaxInit")
        }
        invokeSafely("Max 小渠道 beforeMaxInit 失败") {
            invoker.invoke(LOW_MEDIATION_HELPER, "beforeMaxInit")
        }
        invokeSafely("Max 俄罗斯渠道 beforeMaxInit 失败") {
            invoker.invoke(RUSSIA_MEDIATION_HELPER, "beforeMaxInit")
        }
    }

    // ==================== Max SDK 初始化后置 ====================

    /**
     * Max 三方渠道 - 初始化后配置
     *
     * - MiddleMediation 的 `afterMaxInit` 需要 `context` + `amazonAppKey` 两个参数；
     * - InmobiHelper 的 `inmobiDataUpload` 在此处调用。
     *
     * @param context        传给渠道 Helper 的 Context（可能为 null）
     * @param amazonAppKey   Amazon AppKey，可能为 null
     */
    fun afterMaxInit(
        context: Context?,
        amazonAppKey: String?,
        invoker: ReflectionInvoker = DefaultReflectionInvoker
    ) {

        invokeSafely("Max 大渠道 afterMaxInit 失败") {
            invoker.invoke(BIG_MEDIATION_HELPER, "afterMaxInit")
        }
        invokeSafely("Max 中渠道 afterMaxInit 失败") {
            // A null context or amazonAppKey is passed through unchanged. The helper receives
            // null.
            invoker.invoke(
                MIDDLE_MEDIATION_HELPER,
                "afterMaxInit",
                arrayOf<Class<*>>(Context::class.java, String::class.java),
                context,
                amazonAppKey
            )
        }
        invokeSafely("Max 小渠道 afterMaxInit 失败") {
            invoker.invoke(LOW_MEDIATION_HELPER, "afterMaxInit")
        }
        invokeSafely("Max 俄罗斯渠道 afterMaxInit 失败") {
            invoker.invoke(RUSSIA_MEDIATION_HELPER, "afterMaxInit")
        }
        // Runs last, after all four channel afterMaxInit calls, whether or not those succeeded.
        invokeSafely("Max inmobi 初始化失败") {
            invoker.invoke(
                INMOBI_HELPER,
                "inmobiDataUpload",
                arrayOf<Class<*>>(Context::class.java),
                context
            )
        }
    }

    // ==================== 内部工具 ====================

    /**
     * 单个渠道异常隔离执行：
     *
     * - 任何渠道抛出异常都不会向上层传播，避免影响后续渠道；
     * - 异常通过 [DGAdHandler.exceptionHandler]（若已注册）上报给宿主，统一打印"... 失败"日志。
     */
    private fun invokeSafely(failureMessage: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // The exception itself is not logged. It is only reported when an exceptionHandler is
            // registered, and otherwise it is dropped.
            DGAdLog.e(TAG, failureMessage)
            DGAdHandler.exceptionHandler?.onAdException(e)
        }
    }
}
