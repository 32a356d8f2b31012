/*
 * Turns a flow of database entity lists into a flow of model history entries, converting lazily as
 * values are collected.
 */
package com.garsario.data.history

import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.HistoryEntryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveRecentFlow(
    private val flow: Flow<List<HistoryEntryEntity>>,
    private val store: DownloadHistoryStore,
) : Flow<List<HistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<HistoryEntry>>) {
        // Conversion happens per emission inside this call, so nothing runs until a collector
        // subscribes.
        flow.collect(ObserveRecentCollector(collector = collector, store = store))
    }
}
