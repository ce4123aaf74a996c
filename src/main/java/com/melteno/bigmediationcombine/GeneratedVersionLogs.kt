/*
 * Writes a fixed series of debug log lines under the tag "version", one block per mediation
 * component, naming a wrapper build and the underlying library and adapter builds. logVersions
 * takes no input and holds no state, so each call repeats the same lines in the same order.
 */
package com.melteno.bigmediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {
    fun logVersions() {
        // 集成平台自家封装日志
        DGAdLog.d("version", "bigmediation combine自家封装版本 : 1.2.5-android_16_support.2")

        // applovin自家封装版本
        DGAdLog.d("version", "applovin自家封装版本 : 13.3.1.0")
        // Each network block logs two values twice, once under a Chinese label and once under a
        // key-style label, so either naming can be searched for in the log.
        DGAdLog.d("version", "applovin版本 : 13.3.1")
        DGAdLog.d("version", "applovin_adapter_version : 13.3.1.0")
        DGAdLog.d("version", "applovin_version : 13.3.1")

        // admob自家封装版本
        DGAdLog.d("version", "admob自家封装版本 : 24.5.0.1.0-android_16_support.1")
        DGAdLog.d("version", "admob版本 : 24.5.0.1")
        DGAdLog.d("version", "admob_version : 24.5.0.1")
        DGAdLog.d("version", "admob_adapter_version : 24.5.0.1.0-android_16_support.1")

        // googleAdManager自家封装版本
        DGAdLog.d("version", "googleAdManager自家封装版本 : 24.5.0.0.0")
        DGAdLog.d("version", "googleAdManager版本 : 24.5.0.0")
        DGAdLog.d("version", "googleAdManager_adapter_version : 24.5.0.0.0")
        DGAdLog.d("version", "googleAdManager_version : 24.5.0.0")

        // facebook自家封装版本
        DGAdLog.d("version", "facebook自家封装版本 : 6.22.0.0.0")
        DGAdLog.d("version", "facebook版本 : 6.22.0.0")
        DGAdLog.d("version", "facebook_adapter_version : 6.22.0.0.0")
        DGAdLog.d("version", "facebook_version : 6.22.0.0")
    }
}
