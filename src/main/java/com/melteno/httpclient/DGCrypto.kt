/*
 * Signs strings with HMAC-SHA256, encoding both key and data as UTF-8.
 */
package com.melteno.httpclient

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DGCrypto {

    /**
     * HMAC-SHA256 of data under key, as lowercase hex.
     */
    fun signature(data: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Each byte becomes two hex digits, so the 32-byte MAC always gives 64 characters.
        return mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
