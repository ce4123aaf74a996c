/*
 * Reply envelope holding an error code, a message, tsn, and a payload read from "props" into data.
 */
package com.melteno.httpclient

import com.google.gson.annotations.SerializedName

data class DGRetrofitResponse<T>(
    @SerializedName("error") val error: Int,
    @SerializedName("errormsg") val errorMsg: String,
    @SerializedName("tsn") val tsn: String,
    @SerializedName("props") val data: T? = null
)
