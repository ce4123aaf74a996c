package com.melteno.appsflyer.api

import com.melteno.common.util.Util
import com.melteno.httpclient.DGApiCallback
import com.melteno.httpclient.DGRetrofitClient
import com.melteno.httpclient.DGSignatureType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.random.Random

/**
 * Fetches the server's attribution. The base URL and the signing key are settings: manifest
 * meta-data com.melteno.appsflyer.server_url and com.melteno.appsflyer.secret_key, or set here.
 */
object DGAFRepository {

    var baseUrl: String? = null
        get() = field ?: Util.getMetaData("com.melteno.appsflyer.server_url")

    var secretKey: String = ""
        get() = field.ifEmpty { Util.getMetaData("com.melteno.appsflyer.secret_key").orEmpty() }

    val signatureType: String = DGSignatureType.Client.getName()

    private val client = DGRetrofitClient()

    fun getSecretNumber(): Int = Random.nextInt(100000, 1000000)

    /**
     * On an OK answer (error 0) the callback gets the server's non-null values as a map; any other
     * answer, or no answer, is a failure.
     */
    fun getAttrParams(request: DGAFRequest, callback: DGApiCallback<Map<String, Any?>>) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = runCatching {
                client.getService(baseUrl!!, DGAFApi::class.java)
            }.mapCatching { api ->
                client.executeAsyncSafely { api.fetchAttrParams(UUID.randomUUID().toString(), request) }.getOrThrow()
            }
            result.onSuccess { response ->
                if (response.error == 0) {
                    val data = response.data
                    callback.onSuccess(data?.let {
                        mapOf("media_source" to it.media_source, "campaign" to it.campaign, "af_status" to it.af_status)
                            .filterValues { v -> v != null }
                    })
                } else {
                    callback.onFailure(response.error, response.errorMsg)
                }
            }.onFailure {
                callback.onFailure(-1, it.message)
            }
        }
    }
}
