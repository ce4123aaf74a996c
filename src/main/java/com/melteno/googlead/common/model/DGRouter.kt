/*
 * Passes values between parts of the app by string key on the main thread. Listeners register per
 * key, and setValue delivers a value only to the listeners registered now. postValue also keeps
 * the value, so a listener added later for that key gets every kept value replayed in posting
 * order. Both maps are plain ArrayMaps with no locking. Values are dropped when sent off the main
 * thread or when they are an Activity or Fragment.
 */
package com.melteno.googlead.common.model

import android.app.Activity
import android.os.Looper
import android.util.ArrayMap
import androidx.fragment.app.Fragment
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.utils.DGAdLog

object DGRouter {
    private const val TAG: String = "Router"

    /**
     * Listeners per key. The same listener can be added twice and is then called twice for each
     * value.
     */
    private val listenerMap = ArrayMap<String,ArrayList<RouterListener>?>()

    /**
     * Values kept by postValue, per key. Nothing in this object clears them, so removing observers
     * leaves them in place.
     */
    private val dataMap : ArrayMap<String,ArrayList<Any?>> by lazy {
        ArrayMap()
    }

    fun setValue(key: String, data: Any?) {
        if (!canUse(data)) return
        notifyObservers(key,data)
    }

    fun postValue(key: String, data: Any?) {
        if (!canUse(data)) return
        if (dataMap.containsKey(key)) {
            dataMap[key]?.add(data)
        } else {
            val list = ArrayList<Any?>()
            list.add(data)
            dataMap[key] = list
        }
        // the newly posted value is delivered to the current observers
        notifyObservers(key, data)
    }

    fun addObserver(key: String, routerListener: RouterListener) {
        if (listenerMap.containsKey(key)) {
            listenerMap[key]?.add(routerListener)
        } else {
            val list = ArrayList<RouterListener>()
            list.add(routerListener)
            listenerMap[key] = list
        }
        // Replay example: after postValue("k", 1) and postValue("k", 2), a listener added for "k"
        // gets onResult(1) and then onResult(2).
        tryNotifyObservers(key, routerListener)
    }

    fun removeObserver(key: String) {
        listenerMap.remove(key)
    }

    fun removeObserver(routerListener: RouterListener) {
        for (listener in listenerMap) {
            if (listener.value?.contains(routerListener) == true) {
                listener.value?.remove(routerListener)
            }
        }
    }

    private fun tryNotifyObservers(type: String, routerListener: RouterListener) {
        dataMap[type]?.let {
            for (data in it) {
                routerListener.onResult(data)
            }
        }
    }

    private fun notifyObservers(type: String, dataList: List<Any>) {
        if (!listenerMap.containsKey(type)) {
            DGAdLog.w(TAG,"当前不存在 $type, 请注册!!!")
            return
        }
        listenerMap[type]?.let {
            for (listener in it) {
                // Each listener receives the whole list in order before the next listener starts.
                for (data in dataList) {
                    listener.onResult(data)
                }
            }
        }
    }

    private fun notifyObservers(type: String, data: Any?) {
        if (!canUse(data)) return
        // A key with no registered list only logs a warning. A value sent with setValue is then
        // lost, while postValue has already kept it for later listeners.
        if (!listenerMap.containsKey(type)) {
            DGAdLog.w(TAG,"当前不存在 $type, 请注册!!!")
            return
        }
        listenerMap[type]?.let {
            for (listener in it) {
                listener.onResult(data)
            }
        }
    }

    /**
     * 是否能被使用
     */
    private fun canUse(data: Any?): Boolean {
        return isMainThread() && !isActivity(data)
    }

    /**
     * 是否是主线程
     */
    private fun isMainThread(): Boolean {
        if (!Looper.getMainLooper().isCurrentThread) {
            DGAdLog.e(TAG,"当前不是主线程, 该功能只能在主线程使用!!!")
        }
        return Looper.getMainLooper().isCurrentThread
    }

    /**
     * 是否是Activity
     */
    private fun isActivity(data: Any?): Boolean {
        if (data == null) return false
        val isActivity = data is Activity || data is Fragment
        if (isActivity) {
            DGAdLog.e(TAG,"数据不能传与生命周期相关的, Activity或Fragment等, 需使用常规数据!!!")
        }
        return isActivity
    }

}
