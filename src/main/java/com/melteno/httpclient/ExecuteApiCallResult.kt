/*
 * Pairs an API call with its service; invoking it runs the call on that service.
 */
package com.melteno.httpclient

internal class ExecuteApiCallResult(
    private val apiCall: suspend (Any?) -> Any?,
    private val service: Any?
) {
    suspend operator fun invoke() = apiCall(service)
}
