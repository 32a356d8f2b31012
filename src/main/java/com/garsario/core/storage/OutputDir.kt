package com.garsario.core.storage

import androidx.documentfile.provider.DocumentFile
import com.garsario.data.saf.SafRepository
import java.io.File

/**
 * A destination folder that can write into itself either straight onto the
 * filesystem (real / All-files mode) or through the Storage Access Framework
 * (SAF tree URI).
 */
sealed interface OutputDir {
    /**
     * Writes [src]'s bytes to `relativePath/name`. Returns whether the write succeeded.
     */
    fun write(saf: SafRepository, relativePath: String, name: String, mime: String, src: File): Boolean

    /** Whether `relativePath/name` exists and has a non-zero size. */
    fun exists(relativePath: String, name: String): Boolean

    /** Size of `relativePath/name`, or 0 if it doesn't exist. */
    fun sizeOf(relativePath: String, name: String): Long

    /** Total size of this whole output folder (recursive). */
    fun totalSize(): Long

    /** Human-readable path for display. */
    val label: String

    class Real(val dir: File) : OutputDir {
        override fun write(saf: SafRepository, relativePath: String, name: String, mime: String, src: File): Boolean =
            runCatching {
                if (!src.exists() || src.length() <= 0L) return@runCatching false
                val targetDir = if (relativePath.isBlank()) dir else File(dir, relativePath)
                targetDir.mkdirs()
                val final = File(targetDir, name)
                // Write to a sibling ".part" file and only rename once the copy is verified.
                val part = File(targetDir, "$name.part")
                part.delete()
                src.copyTo(part, overwrite = true)
                if (part.length() != src.length()) {
                    part.delete()
                    return@runCatching false
                }
                final.delete()
                if (!part.renameTo(final)) {
                    // If the rename fails, fall back to a direct copy.
                    src.copyTo(final, overwrite = true)
                    part.delete()
                }
                true
            }.getOrDefault(false)

        override fun exists(relativePath: String, name: String): Boolean {
            val f = File(if (relativePath.isBlank()) dir else File(dir, relativePath), name)
            return f.exists() && f.isFile && f.length() > 0
        }

        override fun sizeOf(relativePath: String, name: String): Long {
            val f = File(if (relativePath.isBlank()) dir else File(dir, relativePath), name)
            return if (f.exists() && f.isFile) f.length() else 0L
        }

        override fun totalSize(): Long = sizeOf(dir)

        override val label: String
            get() = dir.absolutePath

        private fun sizeOf(d: File): Long =
            d.listFiles()?.sumOf { if (it.isDirectory) sizeOf(it) else it.length() } ?: 0L
    }

    /**
     * [dir] is the *root* of the output tree. [relativePath] (e.g. "output/video/Type")
     * always resolves as a path underneath it — matching the real-file implementation's
     * `File(dir, relativePath)` so both modes behave identically to the user.
     */
    class Saf(val dir: DocumentFile) : OutputDir {
        private val cache = HashMap<String, DocumentFile>()

        override fun write(saf: SafRepository, relativePath: String, name: String, mime: String, src: File): Boolean {
            val targetDir = subdir(relativePath) ?: return false
            return src.exists() && saf.writeInto(targetDir, name, mime, src)
        }

        override fun exists(relativePath: String, name: String): Boolean {
            val dir = findSubdir(relativePath) ?: return false
            val f = dir.findFile(name) ?: return false
            return f.length() > 0
        }

        override fun sizeOf(relativePath: String, name: String): Long =
            findSubdir(relativePath)?.findFile(name)?.length() ?: 0L

        override fun totalSize(): Long = dir.sizeOf()

        override val label: String
            get() = dir.uri.toString()

        private fun subdir(rel: String): DocumentFile? {
            if (rel.isBlank()) return dir
            cache[rel]?.let { return it }

            var cur = dir
            for (seg in rel.split('/').filter { it.isNotBlank() }) {
                cur = cur.findFile(seg)?.takeIf { it.isDirectory } ?: cur.createDirectory(seg) ?: return null
            }
            cache[rel] = cur
            return cur
        }

        private fun findSubdir(rel: String): DocumentFile? {
            if (rel.isBlank()) return dir
            var cur = dir
            for (seg in rel.split('/').filter { it.isNotBlank() }) {
                cur = cur.findFile(seg)?.takeIf { it.isDirectory } ?: return null
            }
            return cur
        }

        private fun DocumentFile.sizeOf(): Long =
            listFiles().sumOf { if (it.isDirectory) it.sizeOf() else it.length() }
    }
}
