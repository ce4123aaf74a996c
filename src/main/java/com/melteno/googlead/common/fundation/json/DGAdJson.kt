/*
 * Keeps a JSON document fetched from a URL and caches it in the app's files dir, under a name
 * built from the MD5 of the URL plus the version. The ETag is kept in SharedPreferences. async
 * fills the in-memory object from the cache file first, then from listener-supplied asset data. It
 * then starts one Volley GET through DGAdNetwork, whose callbacks update the object, the cache
 * file and the ETag and report to a weakly held Listener. isDirty decides whether async does
 * anything, and mReq allows only one request in flight.
 */
package com.melteno.googlead.common.fundation.json

import android.content.Context

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.melteno.googlead.common.fundation.json.DGAdFileHelper.getFilePath
import com.melteno.googlead.common.fundation.json.DGAdFileHelper.isFileExists
import com.melteno.googlead.common.fundation.json.DGAdFileHelper.readFile
import com.melteno.googlead.common.fundation.json.DGAdFileHelper.writeFile

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONException
import org.json.JSONObject

@Deprecated("不能删, 历史遗留问题, 外部有一个打点的请求在用")
class DGAdJson(
    context: Context, url: String, version: Int, listener: Listener?
) {
    /**
     * Only the application context is kept, so no Activity stays referenced.
     */
    private val mContext: Context = context.applicationContext
    private val mURL: String
    private val mCacheFile: String
    /**
     * Stays 0 until a successful response or an ETag match, which keeps isDirty true.
     */
    private var mUpdateTime: Long = 0
    /**
     * An absolute time in milliseconds, compared with System.currentTimeMillis. A value of 0 means
     * the data never expires once it has been updated.
     */
    private var mExpireTime: Long = 0
    private var mJsonObject: JSONObject? = null
    /**
     * Held weakly, so every callback re-checks get() and is skipped once the listener has been
     * collected.
     */
    private var mListener: WeakReference<Listener>? = null
    private var mReq: DGAdJsonObjectRequest? = null
    private var mIsValid = true
    
    init {
        mURL = url
        // For example, version 3 gives the 32-character hex hash followed by "3". A version of 0
        // or below gives the hash alone.
        mCacheFile =
            if (version > 0) String.format(
                "%s%d",
                md5(
                    url
                ), version
            ) else md5(url).toString()
        mListener = WeakReference(listener)
    }

    fun isValid(): Boolean {
        return mIsValid
    }

    fun getURL(): String {
        return mURL
    }

    val isDirty: Boolean
        get() = if (mUpdateTime <= 0) {
            true
        } else mExpireTime > 0 && mExpireTime <= System.currentTimeMillis()

    val jsonObject: JSONObject?
        get() = mJsonObject

    fun setExpireTime(expireTime: Long) {
        mExpireTime = expireTime
    }

    fun async(context: Context) {
        if (!isDirty) {
            return
        }
        if (mReq != null) {
            return
        }
        // The cache and asset fallbacks run only while nothing is held in memory. They never set
        // mUpdateTime, so the network request below still runs.
        if (mJsonObject == null) {
            // 读取缓存文件
            val path = getFilePath(mContext, mCacheFile)
            if (isFileExists(path)) {
                val content = readFile(path)
                // Content of two characters or fewer, such as "{}", is skipped. Parse errors are
                // ignored so the asset fallback can run.
                if (content != null && content.length > 2) {
                    try {
                        mJsonObject = JSONObject(content)
                        if (mListener?.get() != null) {
                            // onCacheData fires only for the cache file, not for asset data.
                            mListener?.get()?.onCacheData(this)
                        }
                    } catch (e: JSONException) {
                    }
                }
            }
            if (mJsonObject == null) {
                // 读assets中数据
                if (mListener?.get() != null) {
                    val data = mListener?.get()?.getAssetsData(this, context)
                    if (data != null && data.length > 2) {
                        try {
                            mJsonObject = JSONObject(data)
                        } catch (e: JSONException) {
                        }
                    }
                }
            }
        }
        // 异步更新
        val path = getFilePath(mContext, mCacheFile)
        val etagKey = String.format("ETAG_%s", mCacheFile)
        mReq = DGAdJsonObjectRequest(
            Request.Method.GET,
            mURL,
            null,
            { response ->
                val etag = mReq?.responseEtag
                mReq = null
                // A server "err" key is reported as an error. Nothing is cached and mUpdateTime
                // stays unchanged, so the data remains dirty.
                if (response.has("err")) {
                    if (mListener?.get() != null) {
                        mListener?.get()?.onJsonResponse(this@DGAdJson, response.optString("err"))
                    }
                    return@DGAdJsonObjectRequest
                }
                try {
                    var content = response.toString()
                    // A response of two characters or fewer is not stored, yet it is still
                    // reported as success.
                    if (content.length > 2) {
                        mJsonObject = JSONObject(content)
                        mUpdateTime = System.currentTimeMillis()
                        // The ETag is saved only when the cache file was written, so a stored ETag
                        // always has a file beside it.
                        if (writeFile(path, response.toString()) && etag != null) {
                            val sp = mContext.getSharedPreferences("DGAdJson", 0)
                            sp?.edit()?.putString(etagKey, etag)?.apply()
                        }
                    }
                    if (mListener?.get() != null) {
                        mListener?.get()?.onJsonResponse(this@DGAdJson, null)
                    }
                } catch (e: JSONException) {
                    if (mListener?.get() != null) {
                        mListener?.get()?.onJsonResponse(this@DGAdJson, e.message)
                    }
                }
            }) { error ->
            var errString: String? = error.message
            if (error is AuthFailureError) {
                // s3上面删除文件了
                mIsValid = false
                errString = "s3 file no found"
            }
            // An ETag match counts as a fresh update and is reported with a null error, leaving
            // the existing object in place.
            val etagMatch = mReq?.isEtagMatch ?: false
            if (etagMatch) {
                mUpdateTime = System.currentTimeMillis()
            }
            mReq = null
            if (mListener?.get() != null) {
                if (etagMatch) {
                    mListener?.get()?.onJsonResponse(this@DGAdJson, null)
                } else {
                    mListener?.get()?.onJsonResponse(this@DGAdJson, errString ?: "unknown error")
                }
            }
        }
        // Volley's own cache is turned off, so freshness depends only on the file and the ETag.
        mReq?.setShouldCache(false)
        // The ETag is sent only when the cache file exists.
        if (isFileExists(path)) {
            // 缓存文件有效,才使用Etag的机制
            val sp = mContext.getSharedPreferences("DGAdJson", 0)
            val etag = sp?.getString(etagKey, null)
            mReq?.requestEtag = etag
        }
        DGAdNetwork.getInstance(mContext)?.addToRequestQueue(mReq)
    }

    interface Listener {
        fun getAssetsData(json: DGAdJson, context: Context): String?
        fun onCacheData(json: DGAdJson)
        fun onJsonResponse(json: DGAdJson, error: String?)
    }

    companion object {
        private fun md5(str: String?): String? {
            // A null string gives null.
            return if (str != null) digest(str, "MD5") else null
        }

        private fun digest(message: String, algorithm: String): String? {
            try {
                val digest = MessageDigest.getInstance(algorithm)
                val hash = digest.digest(message.toByteArray(Charset.forName("UTF-8")))
                val sb = StringBuffer()
                for (b in hash) {
                    sb.append(
                        Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3)
                    )
                }
                return sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                // If the algorithm is missing, the result is null.
                return null
            } catch (e: UnsupportedEncodingException) {
                return null
            }
        }
    }
}
