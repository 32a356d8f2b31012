/*
 * Exposes watch history as a list rebuilt from every Preferences snapshot of source; each collect
 * restarts source, so collectors share nothing but store.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.garsario.core.model.WatchHistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<List<WatchHistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<WatchHistoryEntry>>) {
        // Parsing is delegated to a new WatchHistoryCollector per collection.
        source.collect(WatchHistoryCollector(collector, store))
    }
}
