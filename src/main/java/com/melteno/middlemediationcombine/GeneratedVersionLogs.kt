/*
 * Passes one fixed version string after another to DGAdLog.d, all under the tag "version": first
 * the middle mediation combine package's own version, then, network by network, the wrapper and
 * SDK versions of amazon, fyber, mintegral, unityads, pubmatic and bidmachine. Nothing is
 * computed, so the output changes only when these literals are edited.
 */
package com.melteno.middlemediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {
    /**
     * Takes no input and keeps no state, so each call emits the whole set again and calling it
     * twice repeats every line.
     */
    fun logVersions() {
        DGAdLog.d("version", "middlemediation combine自家封装版本 : 1.3.2-android_16_support.2")
        // Each network gets a pair of Chinese-labelled lines and then the same two values under
        // the _adapter_version and _version keys; amazon alone adds amazon_aps_version, whose
        // 11.1.0 differs from its 11.1.0.1.
        DGAdLog.d("version", "amazon自家封装版本 : 11.1.0.1-android_16_support.1")
        DGAdLog.d("version", "amazon版本 : 11.1.0.1")
        DGAdLog.d("version", "amazon_adapter_version : 11.1.0.1-android_16_support.1")
        DGAdLog.d("version", "amazon_version : 11.1.0.1")
        DGAdLog.d("version", "amazon_aps_version : 11.1.0")
        DGAdLog.d("version", "fyber自家封装版本 : 8.4.3.0-android_16_support.1")
        DGAdLog.d("version", "fyber版本 : 8.4.3.0")
        DGAdLog.d("version", "fyber_adapter_version : 8.4.3.0-android_16_support.1")
        DGAdLog.d("version", "fyber_version : 8.4.3.0")
        DGAdLog.d("version", "mintegral自家封装版本 : 17.1.61.0-android_16_support.1")
        DGAdLog.d("version", "mintegral版本 : 17.1.61.0")
        DGAdLog.d("version", "mintegral_adapter_version : 17.1.61.0-android_16_support.1")
        DGAdLog.d("version", "mintegral_version : 17.1.61.0")
        DGAdLog.d("version", "unityads自家封装版本 : 4.18.0.0-android_16_support.1")
        DGAdLog.d("version", "unityads版本 : 4.18.0.0")
        DGAdLog.d("version", "unityads_adapter_version : 4.18.0.0-android_16_support.1")
        DGAdLog.d("version", "unityads_version : 4.18.0.0")
        DGAdLog.d("version", "pubmatic自家封装版本 : 5.1.2.0-android_16_support.1")
        DGAdLog.d("version", "pubmatic版本 : 5.1.2.0")
        DGAdLog.d("version", "pubmatic_adapter_version : 5.1.2.0-android_16_support.1")
        DGAdLog.d("version", "pubmatic_version : 5.1.2.0")
        DGAdLog.d("version", "bidmachine自家封装版本 : 3.5.1.0-android_16_support.1")
        DGAdLog.d("version", "bidmachine版本 : 3.5.1.0")
        DGAdLog.d("version", "bidmachine_adapter_version : 3.5.1.0-android_16_support.1")
        DGAdLog.d("version", "bidmachine_version : 3.5.1.0")
    }
}
