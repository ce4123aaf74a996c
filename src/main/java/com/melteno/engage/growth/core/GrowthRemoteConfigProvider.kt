/*
 * Keeps a map of game function settings that is loaded from a UserPrefs cache when the provider is
 * built and replaced when fetchConfig downloads a fresh copy on a background thread. The download
 * URL comes from GrowthConfig's template with the app's package name filled in. The response's
 * "game_function_setting" object has its null entries dropped, is swapped into the map under a
 * lock, and is written back to the cache. The typed getters read the map under the same lock,
 * convert numbers, strings and booleans, and fall back to the caller's default.
 */
package com.melteno.engage.growth.core

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.common.UserPrefs
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class GrowthRemoteConfigProvider : GrowthConfigProvider {
    companion object {
        private const val TAG = "GrowthSdk-RemoteConfig"
        // com.lanvavo.diguogameshow.AppConfig reads the settings here too.
        const val CACHE_KEY = "com.melteno.engage.growth.core.remote_config_cache"
    }

    /**
     * Guards gameConfig, which the fetch thread replaces while callers on other threads read it; a
     * new map is assigned each time rather than the old one being changed.
     */
    private val lock = Any()
    private var gameConfig: Map<String, Any> = emptyMap()

    init {
        loadFromCache()
    }

    /**
     * Returns at once and delivers the result later on a new thread, so a getter called right
     * after may still see the cached or empty map. Each call starts its own thread. Failures are
     * only logged and leave the current map in place.
     */
    fun fetchConfig() {
        val packageName = try {
            AppContext.getContext().packageName
        } catch (e: Exception) {
            DGLog.w(TAG, "fetchConfig: app context unavailable")
            return
        }
        if (packageName.isNullOrEmpty()) {
            DGLog.w(TAG, "fetchConfig: packageName is empty")
            return
        }

        val baseUrl = GrowthConfig.getRemoteConfigUrlTemplate()
        val url = buildRemoteConfigUrl(baseUrl, packageName)

        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 10000
                    requestMethod = "GET"
                }

                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    DGLog.w(TAG, "fetchConfig: http code=$responseCode url=$url")
                    return@Thread
                }

                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                parseAndApply(responseBody)
            } catch (e: Exception) {
                DGLog.w(TAG, "fetchConfig failed: ${e.message}")
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    // The template may carry the package name as a "%s" or "%@" placeholder.
    private fun buildRemoteConfigUrl(urlTemplate: String, packageName: String): String {
        return when {
            // For example, a template ending in "?pkg=%s" with package "a.b" yields "?pkg=a.b".
            urlTemplate.contains("%s") -> String.format(Locale.US, urlTemplate, packageName)
            urlTemplate.contains("%@") -> urlTemplate.replace("%@", packageName)
            else -> urlTemplate
        }
    }

    private fun parseAndApply(responseBody: String) {
        if (responseBody.isBlank()) {
            DGLog.w(TAG, "parseAndApply: empty body")
            return
        }

        try {
            val root = JSONObject(responseBody)
            val config = root.optJSONObject("game_function_setting")
            if (config == null) {
                DGLog.w(TAG, "parseAndApply: missing game_function_setting")
                return
            }

            val parsed = mutableMapOf<String, Any>()
            val keys = config.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = config.opt(key)
                // JSON null entries are skipped, so the getters treat them as absent and return
                // their defaults.
                if (value != null && value != JSONObject.NULL) {
                    parsed[key] = value
                }
            }

            synchronized(lock) {
                gameConfig = parsed
            }
            // Only the inner settings object is cached, so loadFromCache reads keys directly from
            // the root of the cached text.
            UserPrefs.setStringForKey(CACHE_KEY, config.toString())
            DGLog.i(TAG, "config updated keys=${parsed.keys.joinToString(",")}")
        } catch (e: Exception) {
            DGLog.w(TAG, "parseAndApply failed: ${e.message}")
        }
    }

    private fun loadFromCache() {
        // An absent or empty entry leaves gameConfig empty, so every getter returns its default
        // until a fetch succeeds.
        val cached = UserPrefs.getStringForKey(CACHE_KEY, "")
        if (cached.isNullOrEmpty()) {
            return
        }

        try {
            val json = JSONObject(cached)
            val parsed = mutableMapOf<String, Any>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.opt(key)
                if (value != null && value != JSONObject.NULL) {
                    parsed[key] = value
                }
            }
            synchronized(lock) {
                gameConfig = parsed
            }
            DGLog.i(TAG, "loadFromCache success keys=${parsed.keys.joinToString(",")}")
        } catch (e: Exception) {
            DGLog.w(TAG, "loadFromCache failed: ${e.message}")
        }
    }

    /**
     * Numeric strings such as "1.5" are parsed to 1.5f; booleans and nested JSON values fall back
     * to defaultValue.
     */
    override fun getFloatConfig(key: String, defaultValue: Float): Float {
        return when (val raw = getRawConfig(key)) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * A number is true when its integer part is nonzero, so 0.5 reads as false. Strings are
     * matched against a fixed word list regardless of case, and any other value yields the
     * default.
     */
    override fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
        return when (val raw = getRawConfig(key)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> when (raw.lowercase(Locale.ROOT)) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off" -> false
                else -> defaultValue
            }
            else -> defaultValue
        }
    }

    /**
     * Non-string values are turned into text with toString, so 3 gives "3" and a nested object
     * gives its JSON text.
     */
    override fun getStringConfig(key: String, defaultValue: String): String {
        val raw = getRawConfig(key) ?: return defaultValue
        return if (raw is String) raw else raw.toString()
    }

    private fun getRawConfig(key: String): Any? {
        synchronized(lock) {
            return gameConfig[key]
        }
    }
}
