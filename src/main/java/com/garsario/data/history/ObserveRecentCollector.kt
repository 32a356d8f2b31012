/*
 * Converts each incoming list of database history entities into model entries and emits the result
 * to the wrapped collector.
 */
package com.garsario.data.history

import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.HistoryEntryEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveRecentCollector(
    private val collector: FlowCollector<List<HistoryEntry>>,
    private val store: DownloadHistoryStore,
) : FlowCollector<List<HistoryEntryEntity>> {
    override suspend fun emit(value: List<HistoryEntryEntity>) {
        // One list is emitted downstream per list received, with every entity converted in the
        // store's scope.
        collector.emit(value.map { with(store) { it.toModel() } })
    }
}
