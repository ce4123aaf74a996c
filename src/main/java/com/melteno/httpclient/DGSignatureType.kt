/*
 * Two signature modes, client or server; getName maps each to a lowercase string.
 */
package com.melteno.httpclient

enum class DGSignatureType {

    /** 客户端签名 **/
    Client,
    /** 服务端签名 **/
    Server;

    fun getName(): String {
        return when (this) {
            Client -> "client"
            Server -> "server"
        }
    }
}
