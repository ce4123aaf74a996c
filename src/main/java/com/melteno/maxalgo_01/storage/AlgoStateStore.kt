/*
 * Saves and restores each lock's locked flag, lock time and recent request results as one JSON
 * array string under a namespaced preference key. save writes one object per lock state. restore
 * parses it back and skips unreadable items. It yields an empty map when there is no context, no
 * stored value or the JSON fails to parse.
 */
package com.melteno.maxalgo_01.storage

import android.content.Context
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.DGAdSharedPreferences
import com.melteno.maxalgo_01.lock.AlgoLockState
import com.melteno.maxalgo_01.lock.FillRateWindow
import com.melteno.maxalgo_01.model.AlgoLockType
import com.melteno.maxalgo_01.model.RequestResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * 锁状态持久化。
 *
 * 使用 DGAdSharedPreferences 保存各锁的锁状态及最近请求结果。
 */
class AlgoStateStore(
    private val context: Context? = null,
    namespace: String = DEFAULT_NAMESPACE
) {
    /**
     * A blank namespace falls back to the default, so the key ends in _default; distinct
     * namespaces keep separate states.
     */
    private val storeKey = "${STORE_KEY_PREFIX}_${namespace.ifBlank { DEFAULT_NAMESPACE }}"

    /** 从本地存储恢复锁状态。 */
    fun restore(): Map<AlgoLockType, AlgoLockState> {
        // Without a context nothing is stored, so restore returns empty and save does nothing.
        val appContext = context ?: return emptyMap()
        val rawValue = DGAdSharedPreferences.getString(appContext, storeKey, null)
        if (rawValue == null) {
            DGAdLog.d(TAG, "未找到 maxAlgo-01 锁持久化状态, key=$storeKey")
            return emptyMap()
        }
        // Any parse exception, such as malformed JSON, is logged and treated as no saved state
        // instead of being thrown.
        return try {
            val states = parseStates(rawValue)
            DGAdLog.d(TAG, "恢复 maxAlgo-01 锁状态成功, key=$storeKey, count=${states.size}")
            states
        } catch (error: Exception) {
            DGAdLog.e(TAG, "恢复 maxAlgo-01 锁状态失败, key=$storeKey, error=${error.message.orEmpty()}")
            emptyMap()
        }
    }

    /** 保存锁状态。 */
    fun save(states: Map<AlgoLockType, AlgoLockState>) {
        val appContext = context ?: return
        val array = JSONArray()
        // Map keys are not written; each state's own lockType identifies it on restore.
        states.values.forEach { state -> array.put(state.toJson()) }
        // Replaces the whole stored array, so locks missing from states lose their saved data.
        DGAdSharedPreferences.putString(appContext, storeKey, array.toString())
    }

    private fun parseStates(rawValue: String): Map<AlgoLockType, AlgoLockState> {
        val array = JSONArray(rawValue)
        val result = linkedMapOf<AlgoLockType, AlgoLockState>()
        for (index in 0 until array.length()) {
            // Non-object entries and missing or unknown lock names are skipped instead of failing
            // the whole restore.
            val item = array.optJSONObject(index) ?: continue
            val lockType = item.optLockType() ?: continue
            // A repeated lock type overwrites the earlier entry, so the later one wins.
            result[lockType] = AlgoLockState(
                lockType = lockType,
                locked = item.optBoolean(KEY_LOCKED, false),
                lockedAtMillis = item.optLong(KEY_LOCKED_AT_MILLIS, 0L),
                fillRateWindow = FillRateWindow(
                    results = item.optResults()
                )
            )
        }
        return result
    }

    private fun AlgoLockState.toJson(): JSONObject {
        val resultsArray = JSONArray()
        fillRateWindow.results.forEach { resultsArray.put(it.name) }
        return JSONObject()
            .put(KEY_LOCK_TYPE, lockType.name)
            .put(KEY_LOCKED, locked)
            .put(KEY_LOCKED_AT_MILLIS, lockedAtMillis)
            .put(KEY_RESULTS, resultsArray)
    }

    private fun JSONObject.optLockType(): AlgoLockType? {
        val raw = optString(KEY_LOCK_TYPE, "")
        // valueOf throws on an unknown name; runCatching turns that into null.
        return runCatching { AlgoLockType.valueOf(raw) }.getOrNull()
    }

    private fun JSONObject.optResults(): List<RequestResult> {
        val array = optJSONArray(KEY_RESULTS) ?: return emptyList()
        // Unknown result names are dropped one by one, then only the newest MAX_REQUEST_COUNT are
        // kept; if the limit is 10 and 12 are stored, the first two go.
        return buildList {
            for (index in 0 until array.length()) {
                val raw = array.optString(index, "")
                runCatching { RequestResult.valueOf(raw) }.getOrNull()?.let(::add)
            }
        }.takeLast(FillRateWindow.MAX_REQUEST_COUNT)
    }

    /**
     * These keys are shared by writing and parsing; changing one leaves earlier stored data
     * unreadable.
     */
    private companion object {
        const val TAG = "AlgoStateStore"
        const val DEFAULT_NAMESPACE = "default"
        const val STORE_KEY_PREFIX = "max_algo_01_lock_state"
        const val KEY_LOCK_TYPE = "lockType"
        const val KEY_LOCKED = "locked"
        const val KEY_LOCKED_AT_MILLIS = "lockedAtMillis"
        const val KEY_RESULTS = "results"
    }
}
