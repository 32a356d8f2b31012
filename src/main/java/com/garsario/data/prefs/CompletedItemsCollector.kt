/*
 * Emits store's parsed form of the completedPlaylistItemsKey entry for each Preferences value, in
 * upstream order, without dropping repeated results.
 */
package com.garsario.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.garsario.core.model.CompletedItem
import kotlinx.coroutines.flow.FlowCollector

class CompletedItemsCollector(
    private val downstream: FlowCollector<Map<String, List<CompletedItem>>>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The lookup gives null when the key is absent, and that null is passed to
        // parseCompletedItems as is.
        downstream.emit(store.parseCompletedItems(value[store.completedPlaylistItemsKey]))
    }
}
