/*
 * Lets a downstream collector of model history entries receive lists of database entities,
 * converting each list before passing it on.
 */
package com.garsario.data.history

import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.HistoryEntryEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveAllCollector(
    private val collector: FlowCollector<List<HistoryEntry>>,
    private val store: DownloadHistoryStore,
) : FlowCollector<List<HistoryEntryEntity>> {
    override suspend fun emit(value: List<HistoryEntryEntity>) {
        // Order and size are kept, and the store is the receiver for each toModel call.
        collector.emit(value.map { with(store) { it.toModel() } })
    }
}
