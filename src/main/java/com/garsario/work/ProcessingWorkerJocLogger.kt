package com.garsario.work

import com.garsario.core.FileLog
import com.garsario.data.db.JobEntity
import kotlinx.coroutines.channels.Channel

/**
 * Streams JOC progress + log lines to Room + the foreground notification.
 * A "PROGRESS:n" line maps to a DB progress update and a notification
 * refresh; everything else becomes a log entry.
 */
internal suspend fun ProcessingWorker.logJocEvents(
    ch: Channel<String>,
    jobId: Long,
    job: JobEntity,
) {
    // Returns only once the channel is closed; it suspends until then, so the caller must close
    // it.
    for (line in ch) {
        if (line.startsWith("PROGRESS:")) {
            // A malformed number such as "PROGRESS:abc" is dropped silently, neither logged nor
            // applied.
            val n = line.removePrefix("PROGRESS:").toIntOrNull()
            if (n != null) {
                dao.updateJobStatus(jobId, "RUNNING", n)
                safeSetForeground(foreground(job.title, n, job.total))
            }
        } else {
            FileLog.i("JOC", line)
            log(jobId, line)
        }
    }
}
