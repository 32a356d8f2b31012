package com.garsario.work

import com.garsario.data.db.JobItemEntity
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs a single job item's block while a sibling coroutine periodically
 * writes its progress via [com.garsario.data.db.JobDao.updateItemProgress].
 * Returns (success, last non-blank log line when the block failed).
 *
 * The block receives two callbacks: `onProgress` for the percentage and
 * `onLine` for log output.
 */
internal suspend fun ProcessingWorker.runItem(
    block: suspend (onProgress: (Int) -> Unit, onLine: (String) -> Unit) -> Boolean,
    jobId: Long,
    item: JobItemEntity,
): Pair<Boolean, String?> = coroutineScope {
    val pct = AtomicInteger(0)
    val lastLine = AtomicReference<String?>(null)
    // Each line lands here; the receiver coroutine drains the channel into
    // the job log.  Capacity is unbounded, so no line is dropped.
    val lines = Channel<String>(capacity = Channel.UNLIMITED)

    val draining = launch {
        for (line in lines) {
            if (line.isNotBlank()) { lastLine.set(line); log(jobId, line) }
        }
    }
    // Write the latest percentage every 700 ms instead of on every callback.
    val poller = launch {
        while (isActive) {
            delay(700)
            // The first write comes 700 ms in, so an item that finishes sooner never records
            // progress here.
            dao.updateItemProgress(item.id, pct.get())
        }
    }

    try {
        val ok = block(
            { p -> pct.set(p) },
            { line -> lines.trySend(line) },
        )
        // The failure line comes from the drainer; the channel is closed and flushed before it is
        // read, so it includes the newest lines.
        lines.close()
        draining.join()
        ok to if (ok) null else lastLine.get()
    } finally {
        // Stopping the poller first means no progress write lands after the item has finished.
        poller.cancel()
        // Closing lets the drainer finish every queued line and leave its loop; joining before
        // returning keeps log writes from outliving this call.
        lines.close()      // signal the drainer to flush then exit
        draining.join()
    }
}
