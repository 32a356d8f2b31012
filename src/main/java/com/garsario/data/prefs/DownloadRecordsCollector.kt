/*
 * Emits store's parsed list from the downloadRecordsKey entry for each Preferences value, one
 * emission per upstream value, equal results included.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.garsario.core.model.DownloadRecord
import kotlinx.coroutines.flow.FlowCollector

class DownloadRecordsCollector(
    private val downstream: FlowCollector<List<DownloadRecord>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the key is absent, the lookup gives null, and that null is handed to
        // parseDownloadRecords.
        downstream.emit(store.parseDownloadRecords(value[store.downloadRecordsKey]))
    }
}
