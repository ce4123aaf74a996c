package com.melteno.appsflyer.api

import com.melteno.httpclient.DGRetrofitResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The server attribution API: the request is signed in its headers.
 */
interface DGAFApi {
    @POST("appsflyer/attribution")
    suspend fun getAttrParams(
        @Header("uuid") uuid: String,
        @Header("secret-number") secretNumber: Int,
        @Header("signature") signature: String,
        @Body body: DGAFRequest
    ): Response<DGRetrofitResponse<DGAFResponse>>
}

data class DGAFRequest(
    val packageName: String,
    val customerUserId: String
)

/**
 * The server's attribution of this user.
 */
data class DGAFResponse(
    val media_source: String? = null,
    val campaign: String? = null,
    val af_status: String? = null
)
