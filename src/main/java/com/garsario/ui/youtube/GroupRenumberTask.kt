/*
 * Renames each listed file so its name starts with its zero-padded playlist position, then moves
 * its modification time back and records the new path in the view model's history store. The list
 * is walked in the order given. Each entry ends in exactly one of the three shared counters:
 * skipped, renamed or failed. The counters are passed in, so their totals are visible to whoever
 * supplied them.
 */
package com.garsario.ui.youtube

import com.garsario.core.FileLog
import com.garsario.core.model.HistoryEntry
import com.garsario.core.storage.StorageAccess
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

class GroupRenumberTask(
    private val sortedWithPos: List<Pair<HistoryEntry, Int>>,
    private val skipped: Ref.IntRef,
    private val nowMs: Long,
    private val viewModel: DownloadHistoryViewModel,
    private val renamed: Ref.IntRef,
    private val failed: Ref.IntRef,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        sortedWithPos.forEach { (entry, playlistPos) ->
            val file: File? = when {
                entry.localPath.startsWith("content://") ->
                    StorageAccess.realFile(entry.localPath)
                else -> File(entry.localPath).takeIf { it.exists() }
            }
            if (file == null) {
                skipped.element++
                return@forEach
            }

            // ── الاسم الجديد ─────────────────────────────────
            val base   = file.nameWithoutExtension.replace(Regex("^\\d{1,4}_"), "")
            // Any existing prefix of one to four digits and an underscore is stripped first, so
            // prefixes don't stack; "12_talk.mp3" at position 7 becomes "007_talk.mp3".
            val newName = String.format(Locale.US, "%03d_%s%s",
                playlistPos, base, if (file.extension.isNotEmpty()) ".${file.extension}" else "")

            // A file that already has the target name is counted as skipped and not touched.
            if (file.name == newName) { skipped.element++; return@forEach }

            // ── إعادة التسمية الفعلية ─────────────────────────
            val newFile = File(file.parentFile!!, newName)
            val ok = file.renameTo(newFile)

            if (ok) {
                // ── إصلاح lastModified ───────────────────────
                // كلما زاد الموضع صار وقت التعديل أقدم
                val fakeTimeMs = nowMs - playlistPos * 90_000L * 1000L
                // Each position step moves the time back 90,000 seconds (25 hours); position 3
                // gives nowMs minus 270,000,000 ms.
                newFile.setLastModified(fakeTimeMs)

                // The history is updated only after a successful rename, keyed by the entry's old
                // localPath.
                viewModel.historyStore.updateFilePath(entry.localPath, newName, newFile.absolutePath)
                renamed.element++
            } else {
                // A failed rename leaves both the file and its history entry unchanged.
                FileLog.w("Numbering", "فشل: ${file.name}")
                failed.element++
            }
        }
    }
}
