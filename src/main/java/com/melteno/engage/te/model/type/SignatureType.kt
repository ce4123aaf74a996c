/*
 * Names where signing runs, client or server, each with a lowercase string form.
 */
package com.melteno.engage.te.model.type

enum class SignatureType {
    Client,  //签名逻辑在客户端
    Server; //签名逻辑在服务端

    fun getName(): String = when (this) {
        Client -> "client"
        Server -> "server"
    }
}
