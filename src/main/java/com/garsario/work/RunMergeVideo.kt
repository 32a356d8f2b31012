/*
 * Maps each item's inputUri through FfmpegEngine.safRead, builds one merge command from the
 * results with the job's scaleHeight and bitrate, and runs it on the worker's engine.
 */
package com.garsario.work

import com.garsario.core.ffmpeg.FfmpegEngine
import com.garsario.core.ffmpeg.VideoCommands
import com.garsario.core.model.JobParams
import com.garsario.data.db.JobItemEntity
import java.io.File

/** دمج الفيديوهات في ملف مؤقت واحد. */
internal class RunMergeVideo(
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
        val cmd = VideoCommands.merge(saf, tmp.absolutePath, params.scaleHeight, params.bitrateKbps)
        val r = worker.graph.engine.run(cmd, totalDur, onProgress, onLog)
        // The failure log reaches onLog only when the run fails and the log is non-null, and the
        // run's success flag is returned.
        if (!r.success) r.failLog?.let { onLog(it) }
        return r.success
    }
}
