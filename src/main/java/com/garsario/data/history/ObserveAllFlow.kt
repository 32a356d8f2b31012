/*
 * Presents a flow of database entity lists as a flow of model history entries, with conversion
 * done only while someone collects it.
 */
package com.garsario.data.history

import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.HistoryEntryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAllFlow(
    private val flow: Flow<List<HistoryEntryEntity>>,
    private val store: DownloadHistoryStore,
) : Flow<List<HistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<HistoryEntry>>) {
        // Each collect call starts its own upstream collection, wrapping this caller's collector.
        flow.collect(ObserveAllCollector(collector = collector, store = store))
    }
}
