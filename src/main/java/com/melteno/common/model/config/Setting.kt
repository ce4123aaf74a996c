/*
 * Global holder of the current ToolKitConfig. Test mode forces logging on, and an unset config
 * means both are off.
 */
package com.melteno.common.model.config

object Setting {
    var config: ToolKitConfig? = null

    fun isTestMode() = config?.isTestMode ?: false

    fun isLogEnabled() = if (isTestMode()) {
        true
    } else {
        config?.isLogEnabled ?: false
    }

}
