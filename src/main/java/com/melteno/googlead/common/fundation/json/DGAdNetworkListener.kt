/*
 * Single-method listener for connectivity changes; the network info may be null.
 */
package com.melteno.googlead.common.fundation.json

import android.net.NetworkInfo

fun interface DGAdNetworkListener {
    fun onNetworkStatusDidChange(networkInfo: NetworkInfo?)
}
