package com.garsario.work

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garsario.core.CsvExporter
import com.garsario.core.ai.AiProvider
import kotlinx.coroutines.flow.first

class ProcessingWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object

    /** Fetches an AI-suggested regex for the missed names, if a non-local provider and an API key are set. */
    private suspend fun fetchAiPattern(missedNames: List<String>): Regex? {
        val g = graph
        val provider = AiProvider.from(g.settings.aiProvider.first())
        // A local provider never makes a request, so no key is read for it.
        if (provider == AiProvider.LOCAL) return null
        val key = g.settings.apiKey.first()
        if (key.isBlank()) return null
        val regexStr = g.ai.suggestRegex(provider, key, missedNames).getOrNull() ?: return null
        // Returns null instead of throwing when the provider's string is not a valid pattern, so a
        // bad suggestion leads to the same result as no suggestion at all.
        return runCatching { Regex(regexStr) }.getOrNull()
    }

    /** Exports a CSV describing the job's source videos to the output folder. */
    private suspend fun runCsvVideo(jobId: Long, outputFolderUri: String): Result {
        val items = dao.getItems(jobId)
        val csv = CsvExporter.exportVideo(
            applicationContext, graph.engine, items,
        ) { /* per-file progress is ignored here */
        }
        val outTreeUri = Uri.parse(outputFolderUri)
        val resolved = resolveOutput(outTreeUri, "CSV")
        // When no output location can be resolved, the job is marked failed with a count of 0 and
        // no CSV is written.
        if (resolved == null) {
            dao.updateJobStatus(jobId, "FAILED", 0)
            return Result.failure()
        }
        val saf = graph.saf
        val written = resolved.write(saf, "", csv.name, "text/csv", csv)
        // The temporary CSV is deleted whether or not the write succeeded.
        csv.delete()
        // Every item gets the same outcome at 100 progress, because the single CSV stands for the
        // whole job.
        items.forEach {
            dao.updateItem(it.id, if (written) "DONE" else "FAILED", 100, null)
        }
        dao.updateJobStatus(
            jobId, if (written) "DONE" else "FAILED", items.size,
        )
        log(jobId, if (written) "✅ تم تصدير CSV للفيديو" else "✗ فشل التصدير")
        return if (written) Result.success() else Result.failure()
    }
}
