/*
 * Filters each emitted job list to PENDING, RUNNING or PAUSED jobs before passing it downstream.
 */
package com.garsario.data.repo

import com.garsario.data.db.JobEntity

import kotlinx.coroutines.flow.FlowCollector

/** Collector that filters to keep only pending/running/paused statuses. */
class PendingJobFilterCollector<T>(private val collector: FlowCollector<List<JobEntity>>) : FlowCollector<List<JobEntity>> {
    override suspend fun emit(value: List<JobEntity>) {
        val filtered = value.filter { 
            it.status == "PENDING" || it.status == "RUNNING" || it.status == "PAUSED" 
        }
        // Emits even when nothing matches, so downstream learns that no active jobs remain.
        collector.emit(filtered)
    }
}
