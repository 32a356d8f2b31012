/*
 * Wraps a job-list flow so every collector receives only pending, running or paused jobs, with
 * filtering done per emission by PendingJobFilterCollector.
 */
package com.garsario.data.repo

import com.garsario.data.db.JobEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Wrapper flow that filters for pending/running/paused jobs. */
class PendingJobsFlow(private val upstream: Flow<List<JobEntity>>) : Flow<List<JobEntity>> {
    override suspend fun collect(collector: FlowCollector<List<JobEntity>>) {
        upstream.collect(PendingJobFilterCollector<List<JobEntity>>(collector))
    }
}
