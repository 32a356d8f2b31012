/*
 * Exposes download records as a list rebuilt from every Preferences snapshot of source; each
 * collect runs source again rather than sharing results.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.garsario.core.model.DownloadRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownloadRecordsFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<List<DownloadRecord>> {
    override suspend fun collect(collector: FlowCollector<List<DownloadRecord>>) {
        // Each collection gets its own DownloadRecordsCollector, which does the parsing.
        source.collect(DownloadRecordsCollector(collector, store))
    }
}
