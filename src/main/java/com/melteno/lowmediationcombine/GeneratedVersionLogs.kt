/*
 * Writes a fixed list of debug log lines under the "version" tag, recording the wrapper, adapter
 * and underlying SDK versions of each ad network bundled in this mediation combine. Every value is
 * a string literal, so the output changes only when this code is edited.
 */
package com.melteno.lowmediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {

    fun logVersions() {
        // The first line reports the version of the combine package itself, and every network
        // after it gets its own block.
        DGAdLog.d("version", "lowmediation combine自家封装版本 : 1.2.3-android_16_support.1")
        // Each network block has four lines: the wrapper version (自家封装版本, in-house wrapper), the
        // SDK version (版本), then the same two values again under the English keys adapter_version
        // and version.
        DGAdLog.d("version", "chartboost自家封装版本 : 9.12.1.0-android_16_support.1")
        DGAdLog.d("version", "chartboost版本 : 9.12.1.0")
        DGAdLog.d("version", "chartboost_adapter_version : 9.12.1.0-android_16_support.1")
        DGAdLog.d("version", "chartboost_version : 9.12.1.0")
        DGAdLog.d("version", "bytedance自家封装版本 : 8.1.0.3.0-android_16_support.1")
        DGAdLog.d("version", "bytedance版本 : 8.1.0.3.0")
        DGAdLog.d("version", "bytedance_adapter_version : 8.1.0.3.0-android_16_support.1")
        DGAdLog.d("version", "bytedance_version : 8.1.0.3.0")
        DGAdLog.d("version", "vungle自家封装版本 : 7.7.4.0-android_16_support.1")
        DGAdLog.d("version", "vungle版本 : 7.7.4.0")
        DGAdLog.d("version", "vungle_adapter_version : 7.7.4.0-android_16_support.1")
        DGAdLog.d("version", "vungle_version : 7.7.4.0")
        DGAdLog.d("version", "verve自家封装版本 : 3.7.1.0-android_16_support.1")
        DGAdLog.d("version", "verve版本 : 3.7.1.0")
        DGAdLog.d("version", "verve_adapter_version : 3.7.1.0-android_16_support.1")
        DGAdLog.d("version", "verve_version : 3.7.1.0")
        DGAdLog.d("version", "smaato自家封装版本 : 23.1.0.0-android_16_support.1")
        DGAdLog.d("version", "smaato版本 : 23.1.0.0")
        DGAdLog.d("version", "smaato_adapter_version : 23.1.0.0-android_16_support.1")
        DGAdLog.d("version", "smaato_version : 23.1.0.0")
        DGAdLog.d("version", "bigo自家封装版本 : 5.3.0.1.1")
        DGAdLog.d("version", "bigo版本 : 5.3.0.1")
        DGAdLog.d("version", "bigo_adapter_version : 5.3.0.1.1")
        DGAdLog.d("version", "bigo_version : 5.3.0.1")
        DGAdLog.d("version", "moloco自家封装版本 : 4.4.0.0.0.0")
        DGAdLog.d("version", "moloco版本 : 4.4.0.0")
        DGAdLog.d("version", "moloco_adapter_version : 4.4.0.0.0.0")
        DGAdLog.d("version", "moloco_version : 4.4.0.0")
        DGAdLog.d("version", "columbus自家封装版本 : 13.0.1.2.2")
        DGAdLog.d("version", "columbus版本 : 13.0.1.2")
        DGAdLog.d("version", "columbus_adapter_version : 13.0.1.2.2")
        DGAdLog.d("version", "columbus_version : 13.0.1.2")
        DGAdLog.d("version", "zMaticoo自家封装版本 : 1.8.5.1")
        DGAdLog.d("version", "zMaticoo版本 : 1.8.5")
        DGAdLog.d("version", "zMaticoo_adapter_version : 1.8.5.1")
        // zMaticoo is the only network with a fifth line, a separate max adapter version whose
        // numbering does not follow its SDK version.
        DGAdLog.d(
            "version",
            "zMaticoo_max_adapter_version : 1.1.0"
        )
        DGAdLog.d("version", "zMaticoo_version : 1.8.5")
        // From line onward the networks go back to the android_16_support.1 suffix pattern.
        DGAdLog.d("version", "line自家封装版本 : 3000.1.1.0-android_16_support.1")
        DGAdLog.d("version", "line版本 : 3000.1.1.0")
        DGAdLog.d("version", "line_adapter_version : 3000.1.1.0-android_16_support.1")
        DGAdLog.d("version", "line_version : 3000.1.1.0")
        DGAdLog.d("version", "ogury自家封装版本 : 6.2.2.0-android_16_support.1")
        DGAdLog.d("version", "ogury版本 : 6.2.2.0")
        DGAdLog.d("version", "ogury_adapter_version : 6.2.2.0-android_16_support.1")
        DGAdLog.d("version", "ogury_version : 6.2.2.0")
        DGAdLog.d("version", "serafino自家封装版本 : 1.7.1.0-android_16_support.1")
        DGAdLog.d("version", "serafino版本 : 1.7.1.0")
        DGAdLog.d("version", "serafino_adapter_version : 1.7.1.0-android_16_support.1")
        DGAdLog.d("version", "serafino_version : 1.7.1.0")
    }
}
