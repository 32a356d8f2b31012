package com.garsario.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garsario.core.model.JobParams
import com.garsario.core.naming.ArabicEpisode
import com.garsario.data.db.JobEntity

class ProcessingWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object

    // Proposes new names for the job's items, renames the documents and reports progress.
    private suspend fun runRename(
        jobId: Long,
        job: JobEntity
    ): Result {
        val items = dao.getItems(jobId)
        val forcedMap = JobParams.fromJson(job.paramsJson).forcedRenameMap

        // ---- مرحلة 1: احسب أسماء المقترحة من regex (بلا تغيير ملفات) ----
        val proposals = items.map { item ->
            val forced = forcedMap[item.displayName]
            // A forced mapping keyed by the exact display name skips episode extraction entirely.
            item to if (forced != null) forced else run {
                val (num, base) = ArabicEpisode.extractAndClean(item.displayName)
                if (num != null) {
                    // Extension is the text after the last dot, or empty when the name has none.
                    val ext = item.displayName.substringAfterLast('.', "")
                    ArabicEpisode.buildName(num, base, ext)
                } else null
            }
        }

        // ---- مرحلة 2: ملفات regex فشلت → اسأل AI عن نمط مشترك ----
        val missed = proposals.filter { it.second == null }.map { it.first }
        // The AI is asked once for the whole batch of unmatched names, and only when at least one
        // item was missed.
        val aiPattern = if (missed.isNotEmpty()) fetchAiPattern(missed.map { it.displayName }) else null
        if (aiPattern != null) log(jobId, "🤖 نمط AI: ${aiPattern.pattern}")

        // ---- مرحلة 3: نفّذ إعادة التسمية ----
        for ((item, proposedName) in proposals) {
            dao.updateItem(item.id, "RUNNING", 0, null)

            // A regex or forced name always wins; the AI pattern is tried only for items that
            // stage one could not name.
            val newName: String? = if (proposedName != null) proposedName
                else if (aiPattern != null) {
                    val (num, base) = ArabicEpisode.extractWithPattern(item.displayName, aiPattern)
                    if (num != null) ArabicEpisode.buildName(num, base, item.displayName.substringAfterLast('.', ""))
                    else null
                } else null

            // Items with no derivable name are marked DONE untouched, so they count as completed
            // rather than failed.
            if (newName == null) {
                // ما أدري — ما نلمسه
                dao.updateItem(item.id, "DONE", 100, null)
                log(jobId, "• تُرك: ${item.displayName}")
            } else {
                val ok = graph.saf.renameDocument(item.inputUri, newName)
                dao.updateItem(item.id, if (ok) "DONE" else "FAILED", 100,
                    if (ok) null else "rename failed")
                log(jobId, if (ok) "✔ ${item.displayName} → $newName" else "✗ ${item.displayName}")
            }
            // Progress is recounted from the store after every item instead of incremented
            // locally.
            val done = dao.completedCount(jobId)
            dao.updateJobStatus(jobId, "RUNNING", done)
        }

        // The job ends DONE even when some renames failed; failures show only on the items.
        val done = dao.completedCount(jobId)
        dao.updateJobStatus(jobId, "DONE", done)
        log(jobId, "✅ اكتملت إعادة التسمية")
        return Result.success()
    }
}
