/*
 * Builds preferences DataStores whose files live under the app's files directory.
 */
package com.melteno.common.model.factory

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.io.File

object DataStoreFactory {
    /**
     * A preferences DataStore in files/datastore/<fileName>, working on the given dispatcher.
     */
    fun create(context: Context, dispatcher: CoroutineDispatcher, fileName: String): DataStore<Preferences> =
        PreferenceDataStoreFactory.create(scope = CoroutineScope(dispatcher + SupervisorJob())) {
            // The file path is supplied lazily to the factory. The SupervisorJob keeps one failing
            // child coroutine from cancelling the store's whole scope.
            File(File(context.filesDir, "datastore"), fileName)
        }
}
