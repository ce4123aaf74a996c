package com.melteno.common.model.json

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Blocking GET of a JSON text; an HTTP error throws, an empty body gives "".
 */
open class JsonFetcher(private val client: OkHttpClient = OkHttpClient()) {
    open fun fetchJsonFromUrl(url: String): String {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            return response.body?.string() ?: ""
        }
    }
}
