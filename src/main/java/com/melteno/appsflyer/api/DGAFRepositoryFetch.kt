/*
 * Requests the attribution parameters: fetchAttrParams signs the uuid joined with DGAFRepository's
 * signature type, then passes the uuid, secret number, signature and body to getAttrParams.
 */
package com.melteno.appsflyer.api

import com.melteno.httpclient.DGCrypto
import com.melteno.httpclient.DGRetrofitResponse
import retrofit2.Response

// region Request

internal suspend fun DGAFApi.fetchAttrParams(
    uuid: String,
    body: DGAFRequest
): Response<DGRetrofitResponse<DGAFResponse>> {
    val secretNumber = DGAFRepository.getSecretNumber()
    val signature = DGCrypto.signature(uuid + DGAFRepository.signatureType, DGAFRepository.secretKey)
    return getAttrParams(uuid, secretNumber, signature, body)
}

// endregion
