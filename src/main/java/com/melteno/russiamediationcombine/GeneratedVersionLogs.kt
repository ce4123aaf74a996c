/*
 * Passes the Russia mediation combine version and the yandex and taurusx wrapper and SDK versions
 * to DGAdLog.d under the tag "version", as fixed literals.
 */
package com.melteno.russiamediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {
    fun logVersions() {
        DGAdLog.d("version", "russiamediation combine自家封装版本 : 1.2.1-android_16_support.1")
        DGAdLog.d("version", "yandex自家封装版本 : 7.18.5.0-android_16_support.1")
        DGAdLog.d("version", "yandex版本 : 7.18.5.0")
        DGAdLog.d("version", "yandex_adapter_version : 7.18.5.0-android_16_support.1")
        DGAdLog.d("version", "yandex_version : 7.18.5.0")
        DGAdLog.d("version", "taurusx自家封装版本 : 1.16.3.1-android_16_support.1")
        DGAdLog.d("version", "taurusx版本 : 1.7.3")
        DGAdLog.d("version", "taurusx_adapter_version : 1.16.3.1-android_16_support.1")
        DGAdLog.d("version", "taurusx_max_adapter_version : 1.16.3.1")
        DGAdLog.d("version", "taurusx_version : 1.7.3")
    }
}
