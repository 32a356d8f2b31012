/*
 * Exposes completed items as a map from string keys to item lists, built from every Preferences
 * snapshot of source; each collect starts a fresh collection of source.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.garsario.core.model.CompletedItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CompletedItemsFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Map<String, List<CompletedItem>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<CompletedItem>>>) {
        // Parsing of each value is delegated to a CompletedItemsCollector made for this
        // collection.
        source.collect(CompletedItemsCollector(collector, store))
    }
}
