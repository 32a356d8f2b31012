/*
 * Lists the app's download folder on disk to look for a file matching a video title, and returns a
 * placeholder history entry tagged "scan" when one is found.
 */
package com.garsario.ui.youtube

import android.os.Environment
import com.garsario.core.model.HistoryEntry
import java.io.File

internal fun YoutubeViewModel.findDuplicateOnIo(subFolder: String?, title: String, videoId: String): HistoryEntry? {
    // Downloads are saved under Download/GarsaRio/<folder>.
    val downloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio")
    val targetDir = if (subFolder != null) {
        // Uses the same character substitution as the title, capped at 80 characters.
        val safeFolder = subFolder.replace(Regex("[/\\\\:*?\"<>|]"), "_").take(80)
        File(downloadsDir, safeFolder)
    } else downloadsDir

    val safeTitleForScan = title.replace(Regex("[/\\\\:*?\"<>|]"), "_").take(100).trim()

    // A missing or unreadable folder makes listFiles return null, which counts as no duplicate.
    val exists = targetDir.listFiles()?.any { f ->
        // Ignore a leading numeric index such as "01_"
        val nameWithoutPrefix = f.nameWithoutExtension
            .replace(Regex("^\\d{1,3}_"), "")
            .trim()
        nameWithoutPrefix.equals(safeTitleForScan, ignoreCase = true) ||
        (safeTitleForScan.length >= 8 && nameWithoutPrefix.contains(safeTitleForScan.take(20), ignoreCase = true))
    } ?: false

    return if (exists) HistoryEntry(
        videoId,
        title,
        "", "", "", 0L, 0L, "", false, "",
        subFolder ?: "",
        "scan"
    ) else null
}
