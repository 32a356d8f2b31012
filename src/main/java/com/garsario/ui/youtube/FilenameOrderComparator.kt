/*
 * Orders history entries by the number at the start of the filename. The number has one to three
 * digits followed by an underscore. When the filename is blank, the last segment of the local path
 * is used instead.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.HistoryEntry
import java.io.File

class FilenameOrderComparator : Comparator<HistoryEntry> {
    override fun compare(a: HistoryEntry, b: HistoryEntry): Int {
        val posA = Regex("^(\\d{1,3})_").find(a.filename.ifBlank { File(a.localPath).name })
            ?.groupValues?.get(1)?.toIntOrNull() ?: 999
        val posB = Regex("^(\\d{1,3})_").find(b.filename.ifBlank { File(b.localPath).name })
            ?.groupValues?.get(1)?.toIntOrNull() ?: 999
        return compareValues(posA, posB)
    }
}
