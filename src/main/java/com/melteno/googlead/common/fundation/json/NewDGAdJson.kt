/*
 * Fetches the ad config by POSTing a JSON body through the shared DGAdNetwork queue and passes the
 * raw JSON text to dgAdJsonListener. On a request error, or when no network instance exists, it
 * falls back to bundled asset files and posts their text on the main thread. If neither asset can
 * be read, the listener is never called and only an error is logged.
 */
package com.melteno.googlead.common.fundation.json

import android.content.Context
import com.android.volley.Request
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

/**
 * Requests the ad config. When the request fails, the config comes from the asset
 * defaultConfigFile, else from the asset localConfigFile.
 */
class NewDGAdJson(context: Context) {

    /**
     * The application context is used for asset reads, so this object does not keep an Activity
     * alive.
     */
    private val context: Context = context.applicationContext ?: context

    var dgAdJsonListener: DGAdJsonListener? = null

    interface DGAdJsonListener {
        fun onSuccess(result: String)
    }

    fun asyncRequestConfig(
        context: Context,
        url: String,
        body: JSONObject,
        defaultConfigFile: String,
        localConfigFile: String,
        countryCode: String
    ) {
        DGAdLog.d(TAG, "request config $url country:$countryCode body:$body")
        val request = DGAdJsonObjectRequest(Request.Method.POST, url, body, { response ->
            DGAdLog.d(TAG, "config from $url")
            dgAdJsonListener?.onSuccess(response.toString())
        }) { error ->
            DGAdLog.e(TAG, "config request failed: ${error.message ?: error.javaClass.simpleName}")
            loadLocalConfig(defaultConfigFile, localConfigFile)
        }
        // Caching is off, so each call goes to the server instead of returning a stored config.
        request.setShouldCache(false)
        val network = DGAdNetwork.getInstance(context)
        if (network == null) {
            loadLocalConfig(defaultConfigFile, localConfigFile)
        } else {
            network.addToRequestQueue(request)
        }
    }

    private fun loadLocalConfig(defaultConfigFile: String, localConfigFile: String) {
        // The default file is tried first. The local file is read only when the default is missing
        // or unreadable.
        val config = readAsset(defaultConfigFile) ?: readAsset(localConfigFile)
        if (config == null) {
            DGAdLog.e(TAG, "no local config: $defaultConfigFile, $localConfigFile")
            return
        }
        DGAdHandler.postInMain { dgAdJsonListener?.onSuccess(config) }
    }

    private fun readAsset(fileName: String): String? {
        return try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
                .also { DGAdLog.d(TAG, "config from asset $fileName") }
        } catch (e: Exception) {
            DGAdLog.d(TAG, "asset $fileName: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "NewDGAdJson"
    }
}
