/*
 * Emits store's parsed list from the watchHistoryKey entry for each Preferences value, in the
 * order source produces them, without deduplication.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.garsario.core.model.WatchHistoryEntry
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryCollector(
    private val downstream: FlowCollector<List<WatchHistoryEntry>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key makes the lookup null, and parseWatchHistory receives that null.
        downstream.emit(store.parseWatchHistory(value[store.watchHistoryKey]))
    }
}
