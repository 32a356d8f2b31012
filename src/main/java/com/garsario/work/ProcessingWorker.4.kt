package com.garsario.work

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garsario.core.naming.ArabicEpisode
import com.garsario.core.naming.SeriesDetector
import com.garsario.data.db.JobEntity
import com.garsario.data.saf.MediaRef
import com.garsario.data.saf.SafRepository

class ProcessingWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /** رتّب السلاسل: يكتشف الحلقات من أسماء الملفات ويضعها في مجلدات. */
    private suspend fun runSeries(jobId: Long, job: JobEntity): Result {
        val items = dao.getItems(jobId)
        // مُدخَل السلاسل = العناصر ذات relativePath الفارغ فقط.
        val inputRefs = items.filter { it.relativePath.isBlank() }.map {
            MediaRef(it.inputUri, it.displayName, "audio/mpeg", 0L, 0L, it.relativePath)
        }
        val rootTree = Uri.parse(job.outputFolderUri)
        // A subfolder with no name contributes an empty string, so the detector always receives
        // one entry per subfolder.
        val existingNames = graph.saf.listSubfolders(rootTree).map { it.name ?: "" }
        val groups = SeriesDetector.group(inputRefs, existingNames)

        // عدّ الملفات المنقولة فورياً والمنسوخة.
        var moduleFast = 0
        var moduleCopied = 0
        val handledIds = HashSet<Long>()

        for ((name, items2) in groups) {
            // When the series folder cannot be created, that whole group is skipped and its items
            // fall through to the orphan pass below, which marks them DONE.
            val folder = graph.saf.ensureOutputDir(rootTree, name) ?: continue
            // إن كانت الأرقام المُكتشفة مكرّرة (مثل 1 و 1) نُبقي الأسماء الأصلية
            // لأن إعادة التسمية تجعلها متطابقة.
            val detectedNumbers = items2.mapNotNull { ArabicEpisode.detectNumber(it.name) }
            // With no detectable numbers, the group size sets the padding width instead.
            val maxNum = detectedNumbers.maxOrNull() ?: items2.size
            val width = ArabicEpisode.widthFor(maxNum)
            val hasCollision = detectedNumbers.size != detectedNumbers.toSet().size

            log(jobId, "📁 $name (${items2.size})")
            for (i in items2) {
                // first throws if no row has this uri; it assumes each grouped ref came from
                // inputRefs.
                val itemRow = items.first { it.inputUri == i.uri }
                val detNum = ArabicEpisode.detectNumber(i.name)
                // A name without a dot gets the extension mp3.
                val ext = i.name.substringAfterLast('.', "mp3")
                // عند التكرار أو غياب الرقم نُبقي الاسم الأصلي.
                val targetName = if (detNum != null && !hasCollision)
                    ArabicEpisode.standardName(name, detNum, width, ext) else i.name
                // النتيجة: نقل سريع أو نسخ أو فشل.
                val outcome = graph.saf.moveUriInto(i.uri, folder, targetName, "audio/mpeg", rootTree)
                when (outcome) {
                    SafRepository.MoveOutcome.FAST -> moduleFast++
                    SafRepository.MoveOutcome.COPIED -> moduleCopied++
                    else -> {}
                }
                val ok = outcome != SafRepository.MoveOutcome.FAILED
                dao.updateItem(itemRow.id, if (ok) "DONE" else "FAILED", 100, null)
                // سجّل الاسم الجديد عند تغيّره فعلاً.
                if (ok && targetName != i.name) log(jobId, "  ✔ ${i.name} → $targetName")
                handledIds.add(itemRow.id)
                // Progress is re-read from the database after every item rather than counted
                // locally.
                val done = dao.completedCount(jobId)
                dao.updateJobStatus(jobId, "RUNNING", done)
            }
        }
        // أخبر المستخدم بعدد الملفات المنقولة فورياً والمنسوخة عند حدوث نسخ.
        if (moduleCopied > 0) {
            log(jobId, "ℹ نُقل $moduleFast ملف فورياً، و$moduleCopied بالنسخ (المزوّد لا يدعم النقل السريع)")
        }
        // العناصر التي لم تُعالَج في أي سلسلة تُعلَّم منتهية.
        for (orphan in items.filter { it.id !in handledIds }) {
            dao.updateItem(orphan.id, "DONE", 100, null)
        }
        dao.updateJobStatus(jobId, "DONE", dao.completedCount(jobId))
        log(jobId, "✅ اكتمل كشف السلاسل (${groups.size} سلسلة)")
        return Result.success()
    }


}
