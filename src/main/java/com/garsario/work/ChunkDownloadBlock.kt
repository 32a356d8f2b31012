/*
 * Downloads one byte range of a URL with an HTTP Range request and writes it at the matching
 * offset of a destination file, optionally throttled to a per-chunk rate. Concurrent chunks handed
 * the same counters, timestamps and mutex share one running total, and whichever chunk takes the
 * lock after 700 ms posts a notification and worker progress. downloadChunk runs the block on the
 * IO dispatcher, and the chunk's own byte count goes to checkComplete once its stream ends.
 */
package com.garsario.work

import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import okhttp3.Request
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

/**
 * Concurrent chunks given the same totalWritten, lastEmitNs, lastEmitBytes and progressLock
 * coordinate progress through them, while each keeps its own throttle window and byte count.
 */
private class ChunkDownloadBlock(
    private val url: String,
    private val range: DownloadWorker.ChunkRange,
    private val worker: DownloadWorker,
    private val dest: File,
    private val totalWritten: AtomicLong,
    private val perChunkLimitBps: Long,
    private val lastEmitNs: Ref.LongRef,
    private val progressLock: Mutex,
    private val lastEmitBytes: Ref.LongRef,
    private val contentLength: Long,
    private val notifId: Int,
    private val title: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // HTTP ranges include both ends, so start 0 and end 1023 ask for 1024 bytes, matching the
        // expected count computed after the loop.
        val request = Request.Builder()
            .url(url)
            .addHeader("Range", "bytes=${range.start}-${range.end}")
            .build()

        worker.client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("Empty response body")

            // Mode "rw" keeps existing file contents, and seeking to range.start puts each chunk
            // in its own slice of the file.
            RandomAccessFile(dest, "rw").use { raf ->
                raf.seek(range.start)
                val buf = ByteArray(32 * 1024)
                val stream = body.byteStream()

                var windowStartNs = System.nanoTime()
                var windowBytes = 0L
                var written = 0L

                while (true) {
                    val n = stream.read(buf)
                    if (n == -1) break
                    raf.write(buf, 0, n)
                    written += n
                    // The atomic add keeps the shared total correct while several chunks write at
                    // once.
                    val newTotal = totalWritten.addAndGet(n.toLong())

                    // Throttle to the per-chunk rate, restarting the measuring window about once a second
                    if (perChunkLimitBps > 0) {
                        windowBytes += n
                        val elapsedNs = System.nanoTime() - windowStartNs
                        // At 1,000,000 B/s, 500,000 bytes should take 500 ms, so if only 200 ms
                        // have passed the chunk sleeps 300 ms.
                        val expectedNs = (windowBytes * 1_000_000_000L) / perChunkLimitBps
                        val sleepMs = (expectedNs - elapsedNs) / 1_000_000L
                        if (sleepMs > 0) delay(sleepMs)

                        // elapsedNs was read before the sleep, so the window restarts on the read
                        // after a full second has gone by.
                        if (elapsedNs >= 1_000_000_000L) {
                            windowStartNs = System.nanoTime()
                            windowBytes = 0L
                        }
                    }

                    // Progress is reported at most every 700 ms, by whichever chunk gets the lock
                    val now = System.nanoTime()
                    // The unlocked time check and tryLock let other chunks keep writing instead of
                    // waiting; the check is repeated under the lock because another chunk may have
                    // just emitted.
                    if (now - lastEmitNs.element < 700_000_000L || !progressLock.tryLock()) continue
                    try {
                        if (now - lastEmitNs.element < 700_000_000L) continue
                        val newTotal = totalWritten.get()
                        val dtNs = now - lastEmitNs.element
                        // For example, 2,100,000 bytes since the last emit over 700 ms gives
                        // 3,000,000 B/s.
                        val speedBps = if (dtNs <= 0L) 0L else ((newTotal - lastEmitBytes.element) * 1_000_000_000L) / dtNs
                        lastEmitNs.element = now
                        lastEmitBytes.element = newTotal

                        // 45,000,000 of 90,000,000 bytes gives 50.
                        val pct = ((newTotal * 100L) / contentLength).toInt()
                        val nm = NotificationManagerCompat.from(worker.applicationContext)
                        nm.notify(notifId, Notifications.buildDownload(worker.applicationContext, title, pct, notifId, worker.workerId))
                        worker.setProgress(Data.Builder()
                            .put("progress", pct)
                            .put("speed_bps", speedBps)
                            .put("title", title)
                            .build())
                    } finally {
                        // Runs on the continue paths too, so the lock is released whichever way
                        // the block exits.
                        progressLock.unlock()
                    }
                }

                val expected = range.end - range.start + 1
                worker.checkComplete(expected, written)
            }
        }
    }
}

/** Fetches one byte range of [url] into its place in [dest] (see [ChunkDownloadBlock]). */
internal suspend fun DownloadWorker.downloadChunk(
    url: String, range: DownloadWorker.ChunkRange, dest: File, totalWritten: AtomicLong, perChunkLimitBps: Long,
    lastEmitNs: Ref.LongRef, progressLock: Mutex, lastEmitBytes: Ref.LongRef, contentLength: Long, notifId: Int, title: String,
) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    // The block receives the IO-dispatcher scope from withContext.
    ChunkDownloadBlock(url, range, this@downloadChunk, dest, totalWritten, perChunkLimitBps, lastEmitNs, progressLock,
        lastEmitBytes, contentLength, notifId, title).invoke(this)
}
