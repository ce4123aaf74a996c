/*
 * Holds the pluggable remote-config provider and static growth metadata. Typed getters delegate to
 * the current provider and return the caller's default when none is set.
 * setupDefaultProviderIfNeeded installs a GrowthRemoteConfigProvider and starts its fetch only if
 * no provider was set first. Writes to the provider and URL template go through providerLock,
 * while provider reads rely on @Volatile alone. Country code and attribution channel fall back
 * through UnitySta, UnityAppsFlyer, UnityAdjust and the device.
 */
package com.melteno.engage.growth.core

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.common.UserPrefs
import com.melteno.common.util.DeviceUtil
import com.melteno.unityappsflyer.UnityAppsFlyer
import com.zenbevio.melteno.UnityAdjust
import com.zenbevio.melteno.UnitySta
import kotlin.jvm.JvmStatic

object GrowthConfig {

    private const val TAG = "GrowthSdk-Config"

    const val DEFAULT_REMOTE_CONFIG_URL_TEMPLATE =
        "https://remote-config.example/projconfig9/%s/app.json"

    @Volatile
    private var configProvider: GrowthConfigProvider? = null
    private val providerLock = Any()

    @Volatile
    private var remoteConfigUrlTemplate: String = DEFAULT_REMOTE_CONFIG_URL_TEMPLATE

    @JvmStatic
    fun setConfigProvider(provider: GrowthConfigProvider?) {
        synchronized(providerLock) {
            configProvider = provider
        }
    }

    @JvmStatic
    fun setupDefaultProviderIfNeeded() {
        synchronized(providerLock) {
            // Checking and assigning under the lock means concurrent callers create at most one
            // default provider, and a provider that was set explicitly is never replaced.
            if (configProvider == null) {
                val defaultProvider = GrowthRemoteConfigProvider()
                configProvider = defaultProvider
                defaultProvider.fetchConfig()
                DGLog.i(TAG, "Default remote config provider registered")
            }
        }
    }

    @JvmStatic
    fun getConfigProvider(): GrowthConfigProvider? = configProvider

    // ==================== Static Metadata (no remote config dependency) ====================

    @JvmStatic
    fun getCountryCode(): String {
        // UnitySta wins; the device's country is used only when UnitySta returns an empty string.
        var countryCode = UnitySta.getCountryCode()
        if (countryCode.isEmpty())
            countryCode = DeviceUtil.getCountryCode(AppContext.getContext())
        return countryCode
    }

    private const val kAttributionChannel = "com.melteno.engage.growth.core.GrowthConfig.attribution_channel"

    @JvmStatic
    fun setAttributionChannel(channel: String) {
        UserPrefs.setStringForKey(kAttributionChannel, channel)
    }

    // ==================== Remote Config URL ====================

    @JvmStatic
    fun setRemoteConfigUrlTemplate(urlTemplate: String) {
        // An empty template is ignored, which keeps the previous one.
        if (urlTemplate.isEmpty()) return
        synchronized(providerLock) {
            remoteConfigUrlTemplate = urlTemplate
        }
    }

    @JvmStatic
    fun getRemoteConfigUrlTemplate(): String = synchronized(providerLock) {
        remoteConfigUrlTemplate
    }

    @JvmStatic
    fun getAttributionChannel(): String {
        // A channel saved by setAttributionChannel overrides the networks. Otherwise the AppsFlyer
        // network is used, then the Adjust one, then an empty string, and these are queried again
        // on every call.
        val result = UserPrefs.getStringForKey(kAttributionChannel, "")
        if (result.isEmpty()) {
            var attr = UnityAppsFlyer.getAttrNetwork()
            if (attr.isNullOrEmpty())
                attr = UnityAdjust.adjustGetAttrNetwork()
            return attr ?: ""
        }
        return result
    }

    // ==================== Config Getter (delegate to provider) ====================

    @JvmStatic
    fun getFloatConfig(key: String, defaultValue: Float): Float =
        configProvider?.getFloatConfig(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean =
        configProvider?.getBooleanConfig(key, defaultValue) ?: defaultValue

    @JvmStatic
    fun getStringConfig(key: String, defaultValue: String): String =
        configProvider?.getStringConfig(key, defaultValue) ?: defaultValue
}
