/*
 * Reacts to each emitted job list by asking the repository to export pending jobs; the list
 * contents themselves are ignored.
 */
package com.garsario.data.repo

import com.garsario.data.db.JobEntity

import kotlinx.coroutines.flow.FlowCollector

/** Collector that triggers exportPendingJobs on each emission. */
internal class ExportWatcherCollector<T>(private val repository: JobRepository) : FlowCollector<List<JobEntity>> {
    override suspend fun emit(value: List<JobEntity>) {
        repository.exportPendingJobs()
    }
}
