/*
 * Merges every job item's input, in list order, into the temporary audio file with one engine run,
 * using the job's gap and bitrate, and reports whether it succeeded.
 */
package com.garsario.work

import com.garsario.core.ffmpeg.AudioCommands
import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.model.JobParams
import com.garsario.data.db.JobItemEntity
import java.io.File

internal class RunMerge(
    private val items: List<JobItemEntity>,
    private val worker: ProcessingWorker,
    private val tmp: File,
    private val params: JobParams,
    private val totalDur: Long,
) {
    suspend operator fun invoke(
        onProgress: (Int) -> Unit,
        onLog: (String) -> Unit,
    ): Boolean {
        val saf = items.map { FfmpegEngine.safRead(it.inputUri) }
        val cmd = AudioCommands.merge(saf, tmp.absolutePath, params.mergeGapSec, params.bitrateKbps)
        val r = worker.graph.engine.run(cmd, totalDur, onProgress, onLog)
        // On failure, the engine's failure log, if there is one, goes to onLog before false is
        // returned.
        if (!r.success) r.failLog?.let { onLog(it) }
        return r.success
    }
}
