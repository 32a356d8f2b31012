/*
 * Passes each upstream list on to the wrapped collector, keeping only records whose status equals
 * "paused"; an empty result is still emitted.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.DownloadRecord
import kotlinx.coroutines.flow.FlowCollector

internal class PausedRecordsCollector(
    private val downstream: FlowCollector<List<DownloadRecord>>,
) : FlowCollector<List<DownloadRecord>> {
    override suspend fun emit(value: List<DownloadRecord>) {
        downstream.emit(value.filter { it.status == "paused" })
    }
}
