/*
 * Fetches a file of known length as up to four byte ranges in parallel. Every chunk call gets the
 * same byte counter, mutex and last-emit markers, then the total is checked once all ranges end.
 */
package com.garsario.work

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun DownloadWorker.downloadRangeChunkedBody(
    contentLength: Long,
    dest: File,
    url: String,
    notifId: Int,
    title: String
) {
    // One connection per 4 MiB of content, between one and four connections
    val concurrency = minOf(4, maxOf(1, (contentLength / (4 * 1024 * 1024)).toInt()))
    val chunkSize = contentLength / concurrency
    val ranges = (0 until concurrency).map { i ->
        val start = i * chunkSize
        // The last chunk also takes the remainder of the division
        val end = if (i == concurrency - 1) contentLength - 1 else start + chunkSize - 1
        DownloadWorker.ChunkRange(i, start, end)
    }
    // The file gets its full length before any chunk runs.
    RandomAccessFile(dest, "rw").use { it.setLength(contentLength) }

    val totalWritten = AtomicLong(0L)
    val progressLock = Mutex()
    val lastEmitNs = Ref.LongRef().apply { element = System.nanoTime() }
    val lastEmitBytes = Ref.LongRef()
    // The limit is split evenly, so 1000 Kbps over 4 connections gives each one 250000; 0 means no
    // limit.
    val perChunkLimitBps = if (speedLimitKbps > 0) (speedLimitKbps * 1000L) / concurrency else 0L

    // The scope returns only after every chunk ends, and one failure cancels the rest.
    coroutineScope {
        ranges.map { range ->
            async {
                downloadChunk(
                    url, range, dest, totalWritten, perChunkLimitBps,
                    lastEmitNs, progressLock, lastEmitBytes, contentLength, notifId, title
                )
            }
        }.awaitAll()
    }
    checkComplete(contentLength, totalWritten.get())
}
