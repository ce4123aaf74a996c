/*
 * Holds one process-wide Volley queue, backed by a disk cache under the app cache directory, and
 * passes connectivity broadcasts to registered listeners. getInstance creates the instance once
 * with double-checked locking. The queue is built and started only when the first request arrives.
 * Listeners get the active network info, which is null when there is none or no connectivity
 * service. They hear nothing until startMonitoring registers the receiver.
 */
package com.melteno.googlead.common.fundation.json

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ad module's Volley request queue and connectivity watcher.
 */
class DGAdNetwork private constructor(private val context: Context) {

    private val requestQueue: RequestQueue by lazy {
        RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }
    }
    /**
     * A copy-on-write list lets the receiver iterate while other threads add listeners.
     */
    private val listeners = CopyOnWriteArrayList<DGAdNetworkListener>()
    private var isMonitoring = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networkInfo = connectivityManager?.activeNetworkInfo
            for (listener in listeners) {
                listener.onNetworkStatusDidChange(networkInfo)
            }
        }
    }

    fun registerListener(listener: DGAdNetworkListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun startMonitoring() {
        // The flag stops the receiver from being registered a second time.
        if (isMonitoring) return
        isMonitoring = true
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun addToRequestQueue(request: Request<*>?) {
        request ?: return
        requestQueue.add(request)
    }

    companion object {
        @Volatile
        private var instance: DGAdNetwork? = null

        @JvmStatic
        fun getInstance(context: Context): DGAdNetwork? =
            instance ?: synchronized(this) {
                // The application context is preferred so the long-lived singleton does not hold
                // an Activity.
                instance ?: DGAdNetwork(context.applicationContext ?: context).also { instance = it }
            }
    }
}
