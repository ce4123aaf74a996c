/*
 * Writes filtered event state back into the stored raw event list. Each public method reads the
 * current raw list, merges its filtered list or item into it, saves the result and flags the data
 * as updated. A mutex serializes this read-merge-save so two concurrent saves cannot both read the
 * same raw list and overwrite each other's merge.
 */
package com.melteno.globaltrack

import android.util.Log
import com.melteno.data.taichi.datastore.model.TaichiEventItem
import com.melteno.data.taichi.datastore.model.TaichiEventList
import com.melteno.data.taichi.datastore.repository.TaichiEventRepository
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RawTaichiEventStateSaver(
    private val taichiEventRepository: TaichiEventRepository,
    private val tag: String,
) {
    private val saveMutex = Mutex()

    /**
     * Returns false and saves nothing when the repository yields no raw list.
     */
    suspend fun saveMergedEventList(
        filteredTaichiEventList: TaichiEventList,
    ): Boolean {
        return saveMergedRawConfig(
            rawConfigMissingLog = "saveTaichiEventList: raw config missing, skip saving filtered state",
        ) { rawEventList ->
            rawEventList.mergeEventListState(filteredTaichiEventList)
        }
    }

    suspend fun saveMergedEventItem(
        filteredTaichiEventItem: TaichiEventItem,
    ): Boolean {
        return saveMergedRawConfig(
            rawConfigMissingLog = "saveTaichiEventItem: raw config missing, skip saving filtered state",
        ) { rawEventList ->
            rawEventList.mergeEventItemState(filteredTaichiEventItem)
        }
    }

    /**
     * The mergeRuntimeState function receives the raw list and returns the list to store.
     */
    private suspend fun saveMergedRawConfig(
        rawConfigMissingLog: String,
        mergeRuntimeState: (TaichiEventList) -> TaichiEventList,
    ): Boolean {
        saveMutex.withLock {
            // One snapshot is taken, and a flow that ends without emitting or emits null both lead
            // to the missing-config path.
            val rawEventList = taichiEventRepository.getTaichiEventList().firstOrNull() ?: run {
                Log.w(tag, rawConfigMissingLog)
                // This non-local return leaves withLock, which releases the mutex.
                return false
            }

            taichiEventRepository.saveTaichiEventList(
                mergeRuntimeState(rawEventList),
            )
            // The flag is set only after the save call returns, and an exception from saving skips
            // it and propagates.
            taichiEventRepository.setDataUpdated(true)
            return true
        }
    }
}
