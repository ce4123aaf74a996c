package com.melteno.columbusadapter

import com.melteno.googlead.common.utils.DGAdLog
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk

/**
 * Called by the Columbus MAX adapter before it starts the Columbus SDK; logs the versions once.
 */
object ColumbusHelper {
    private var isInit = false

    @Synchronized
    fun init() {
        if (isInit) return
        isInit = true
        DGAdLog.d("version", "columbus_adapter_version : 13.0.1.2.2")
        DGAdLog.d("version", "columbus_version : " + AdGlobalSdk.getColumbusVersion())
    }
}
