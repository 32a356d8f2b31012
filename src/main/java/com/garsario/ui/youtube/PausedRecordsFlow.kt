/*
 * Each collect call starts its own upstream collection through a new PausedRecordsCollector, so no
 * filtering state is shared between collectors.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.DownloadRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `collect` 訂閱 upstream,在 emit 前過濾出 status="paused" 子集。
 */
internal class PausedRecordsFlow(
    private val upstream: Flow<List<DownloadRecord>>,
) : Flow<List<DownloadRecord>> {
    override suspend fun collect(collector: FlowCollector<List<DownloadRecord>>) {
        upstream.collect(PausedRecordsCollector(collector))
    }
}
