/*
 * Creates and caches Retrofit service instances per interface class, and wraps synchronous and
 * suspend calls into Result values. Both execute methods report a non-successful status or an
 * empty body as a failure instead of throwing.
 */
package com.melteno.httpclient

import android.util.Log
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import kotlin.coroutines.cancellation.CancellationException

class DGRetrofitClient {

    private var retrofit: Retrofit? = null

    /**
     * Keyed only by service class, so once a class is cached, later getService calls return that
     * instance whatever baseUrl or config they pass.
     */
    private val serviceMap: MutableMap<Class<*>, Any> = mutableMapOf<Class<*>, Any>()

    /**
     * 初始化 Retrofit
     */
    private fun initRetrofit(baseUrl: String, config: DGRetrofitConfig.() -> Unit = {}): Retrofit {
        Log.d("DGHttpClient", "init http client(1.0.0): $baseUrl")
        // Reuses the stored Retrofit when it is set. Otherwise it applies the config block to a
        // new DGRetrofitConfig before building.
        return retrofit ?: DGRetrofitConfig(baseUrl).apply {
            config.invoke(this)
        }.build()
    }

    /**
     * 获取 API Service
     */
    fun<T : Any> getService(
        baseUrl: String,
        clazz: Class<T>,
        config: DGRetrofitConfig.() -> Unit = {}
    ): T {
        return serviceMap[clazz] as? T ?: initRetrofit(baseUrl, config).create(clazz).also {
            serviceMap[clazz] = it
        }
    }

    /**
     * 安全执行同步请求（返回 Result 包装）
     */
    fun <T> executeSafely(call: Call<T>): Result<T> {
        return try {
            val response = call.execute()
            if (response.isSuccessful) {
                // A successful response without a body, such as a 204, becomes a
                // NullPointerException failure.
                val body = response.body() ?: throw NullPointerException("Response body is null")
                Result.success(body)
            } else {
                throw HttpException(response)
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 安全执行异步请求（返回 Result 包装）
     */
    suspend fun <T> executeAsyncSafely(
        block: suspend () -> Response<T>
    ): Result<T> {
        return try {
            val response = block()
            if (response.isSuccessful) {
                val body = response.body() ?: throw NullPointerException("Response body is null")
                Result.success(body)
            } else {
                throw HttpException(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
