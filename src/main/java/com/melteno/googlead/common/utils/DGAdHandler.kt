/*
 * Routes ad work to the main thread through one main-looper Handler, and holds the shared listener
 * helpers plus optional exception and crypto handlers. Exception reports go to exceptionHandler
 * and are dropped while it is null.
 */
package com.melteno.googlead.common.utils

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.melteno.googlead.common.listener.DGAdCryptoHandler
import com.melteno.googlead.common.listener.DGAdExceptionHandler

@Keep
internal object DGAdHandler {

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    val adManagerListener: DGAdManagerListenerHelper by lazy { DGAdManagerListenerHelper() }
    val adRevenueListener: DGAdRevenueListenerHelper by lazy { DGAdRevenueListenerHelper() }
    val adABTestListener: DGAdABTestListenerHelper by lazy { DGAdABTestListenerHelper() }

    // 错误监听
    var exceptionHandler: DGAdExceptionHandler? = null
    // 请求参数加密
    var cryptoHandler: DGAdCryptoHandler? = null

    fun onException(msg: String) {
        onException(Exception(msg))
    }

    fun onException(exception: Exception) {
        exceptionHandler?.onAdException(exception)
    }

    fun setExceptionCustomKey(key: String, value: String) {
        exceptionHandler?.setExceptionCustomKey(key, value)
    }

    fun postInMain(runnable: Runnable) {
        // On the main thread the runnable runs at once, before this returns; on any other thread
        // it is queued.
        if (isInMainThread()) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    fun postInMain(runnable: Runnable, delayTime: Long) {
        // The delayed form always queues, even on the main thread. Pass the same Runnable to
        // cancelRunnable to drop it before it runs.
        handler.postDelayed(runnable, delayTime)
    }

    fun cancelRunnable(runnable: Runnable?) {
        if (runnable == null) return
        handler.removeCallbacks(runnable)
    }

    private fun isInMainThread(): Boolean {
        return Looper.getMainLooper() == Looper.myLooper()
    }

}
