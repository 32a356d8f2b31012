package com.garsario.ui.home

import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.JobEntity
import java.time.Instant

/** A uniform record for the overview: a download (from history)
 *  or a job (from the queue), carrying its timestamp in milliseconds.
 *  An unparseable download time falls back to 0. */
sealed class RecentActivityItem(val timestampMs: Long) {
    /**
     * Download time comes from parsing the entry's text; a malformed value sorts as 0, so such
     * items fall to the oldest end.
     */
    data class Download(val entry: HistoryEntry) :
        RecentActivityItem(
            runCatching { Instant.parse(entry.downloadedAt).toEpochMilli() }.getOrDefault(0L),
        )
    /**
     * Job timestamps are taken directly from the entity's createdAt, assumed milliseconds.
     */
    data class Job(val job: JobEntity) : RecentActivityItem(job.createdAt)
}
