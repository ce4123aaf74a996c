package com.melteno.httpclient

/**
 * An API call's result: the response data, or an error code and message.
 */
interface DGApiCallback<T> {
    fun onSuccess(data: T?)
    fun onFailure(code: Int, message: String?)
}
