package com.garsario.ui.youtube

import java.io.File

/**
 * مُقارِن يتجاهل بادئة الترقيم (`NNN_`) عند ترتيب أسماء الملفات أبجدياً.
 */
internal class PrefixedNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // Drops only a leading three-digit "NNN_" and ignores case, so "007_Song.mp3" sorts as
        // "song.mp3".
        fun normalize(file: File): String =
            file.name.replace(Regex("^\\d{3}_"), "").lowercase()
        return normalize(a).compareTo(normalize(b))
    }
}
