/*
 * Hands one item to the executor with the progress and log callbacks unchanged, and writes the
 * size value the executor reports into the shared capturedSizeOut holder, so the caller can read
 * it afterwards.
 */
package com.garsario.work

import com.garsario.core.storage.OutputDir
import com.garsario.data.db.JobEntity
import com.garsario.data.db.JobItemEntity
import kotlin.jvm.internal.Ref

internal class RunPerFileResult(
    private val executor: ProcessingExecutor,
    private val job: JobEntity,
    private val item: JobItemEntity,
    private val outputDir: OutputDir,
    private val capturedSizeOut: Ref.LongRef,
) {
    suspend operator fun invoke(
        onProgress: (Int) -> Unit,
        onLog: (String) -> Unit,
    ): Boolean {
        // The callback's first argument is ignored, and only the second one is kept.
        return executor.processFile(job, item, outputDir, onProgress, onLog) { _, so -> capturedSizeOut.element = so }
    }
}
