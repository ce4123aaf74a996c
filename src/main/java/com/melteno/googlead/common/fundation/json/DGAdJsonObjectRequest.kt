/*
 * Extends Volley's JsonObjectRequest to make conditional requests. It adds the stored tag as an
 * If-None-Match header and records the server's ETag from every response. Callers set requestEtag
 * before queueing and read responseEtag and isEtagMatch in their callbacks.
 */
package com.melteno.googlead.common.fundation.json

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * A JSON request that sends If-None-Match with requestEtag. A 304 answer arrives on the error path
 * with isEtagMatch set.
 */
class DGAdJsonObjectRequest(
    method: Int,
    url: String,
    body: JSONObject?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, body, listener, errorListener) {

    var requestEtag: String? = null
    var responseEtag: String? = null
        private set
    var isEtagMatch: Boolean = false
        private set

    override fun getHeaders(): MutableMap<String, String> {
        // The base headers are copied into a new map so adding a header never changes the map that
        // super returned.
        val headers = HashMap(super.getHeaders())
        requestEtag?.let { headers["If-None-Match"] = it }
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        responseEtag = response.headers?.get("ETag")
        if (response.notModified || response.statusCode == 304) {
            isEtagMatch = true
            return Response.error(VolleyError(response))
        }
        return super.parseNetworkResponse(response)
    }
}
