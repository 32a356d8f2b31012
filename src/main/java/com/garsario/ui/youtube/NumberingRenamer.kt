/*
 * Renames each matched local file to a zero-padded index prefix plus its prefix-stripped name,
 * updates the history path on success, and tallies skipped, renamed and failed files for reading
 * after run.
 */
package com.garsario.ui.youtube

import com.garsario.core.FileLog
import com.garsario.data.repo.PlaylistMatcher
import java.io.File
import java.util.Locale

/**
 * ينفّذ إعادة تسمية الملفات المحلية المرقّمة،
 * ويضع وسم `%03d_` مع إزالة أي رقم قديم من مطلع الاسم.
 *
 * يُجمّع النتائج (skipped / renamed / failed).
 */
internal class NumberingRenamer(
    private val model: YoutubeViewModel,
    private val toRename: List<PlaylistMatcher.TrackMatch>,
) {
    var skipped: Int = 0; private set
    var renamed: Int = 0; private set
    var failed: Int = 0; private set

    suspend fun run() {
        for (t in toRename) {
            // Matches without a local file are passed over without touching any counter.
            val src = t.local ?: continue
            val oldFile = File(src.localPath)
            if (!oldFile.exists()) { skipped++; continue }
            // Strips one to three leading digits plus underscore, so 12_song becomes song before
            // re-prefixing.
            val baseName = oldFile.nameWithoutExtension.replace(Regex("^\\d{1,3}_"), "")
            val ext = oldFile.extension
            // Index 7 with song.mp3 gives 007_song.mp3; an empty extension adds no dot.
            val newName = "%03d_".format(Locale.US, t.index) + "$baseName${if (ext.isNotEmpty()) ".$ext" else ""}"
            if (oldFile.name == newName) { skipped++; continue }
            val newFile = File(oldFile.parentFile, newName)
            if (oldFile.renameTo(newFile)) {
                model.historyStore.updateFilePath(oldFile.absolutePath, newName, newFile.absolutePath)
                renamed++
            } else {
                FileLog.w("Numbering", "فشل إعادة تسمية: ${oldFile.name}")
                failed++
            }
        }
    }
}
