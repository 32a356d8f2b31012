package com.garsario.data.saf

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.garsario.core.MediaProbe
import com.garsario.ui.operation.FileInfo
import java.io.File
import java.io.FileInputStream

/**
 * Storage Access Framework access over a persisted read/write tree URI: lists
 * media by extension and writes output files through ContentResolver streams.
 */
class SafRepository(private val context: Context) {

    private val audioExts = setOf("mp3", "m4a", "aac", "wav", "ogg", "opus", "flac", "wma")
    private val videoExts = setOf("mp4", "mkv", "webm", "avi", "mov", "m4v", "ts", "flv")

    /** Take persistable read|write grant for the chosen tree. */
    fun persistPermission(treeUri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Failure is swallowed, for example when the URI was not granted as persistable; callers
        // get no signal.
        runCatching { context.contentResolver.takePersistableUriPermission(treeUri, flags) }
    }

    fun displayName(treeUri: Uri): String =
        DocumentFile.fromTreeUri(context, treeUri)?.name ?: treeUri.lastPathSegment ?: "—"

    /** يحلّ اسم عرض للـ URI. */
    fun folderName(uri: Uri): String = displayName(uri)

    /** لقطة لمجلد: (اسم العرض، ملفات الوسائط، عدد الملفات الأخرى). */
    fun scanFolder(uri: Uri, isAudio: Boolean): Triple<String, List<MediaRef>, Int> {
        val name = displayName(uri)
        // The second value is a count of non-media files, and only that count is returned, not the
        // files.
        val (files, other) = listMediaAndOthers(uri, isAudio)
        return Triple(name, files, other)
    }

    /** يجلب معلومات لكل ملف في مجلد (الملف ومعدّل البت). */
    fun readAudioInfos(files: List<MediaRef>): List<FileInfo> =
        files.map { ref ->
            val (_, kbps) = MediaProbe.probe(context, ref.uri, ref.size)
            FileInfo(ref = ref, kbps = kbps)
        }

    /** أسماء المجلدات الفرعية الموجودة في مجلد معين. */
    fun findExistingFolderNames(uri: Uri): List<String> =
        listSubfolders(uri).map { it.name ?: "" }

    /** List media recursively under the tree (our output subfolders are ignored). */
    fun listMedia(treeUri: Uri, audio: Boolean): List<MediaRef> =
        listMediaAndOthers(treeUri, audio).first

    /** Media list + count of other files that were skipped. */
    fun listMediaAndOthers(treeUri: Uri, audio: Boolean): Pair<List<MediaRef>, Int> {
        // An unresolvable tree gives an empty list and zero others rather than failing.
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList<MediaRef>() to 0
        val exts = if (audio) audioExts else videoExts
        val out = mutableListOf<MediaRef>()
        var others = 0
        // Auxiliary files that live next to the user's content but are NOT
        // media — we never list them and we don't count them as "others".
        val appFiles = setOf("joc_tree.txt", "joc_order.csv", "joc_report.txt", "log.txt", ".nomedia")
        // Subfolders produced by our own output are excluded by name; the
        // suffix match handles batch names like "Folder MP3".
        val outputLabels = setOf(
            "MP3","مضغوط","سرعة","مقاطع","بدون صمت",
            "موحّد","خط الأنابيب","دُفعة","CSV","مدمج","سلاسل","مُسمّاة",
            "فيديو مضغوط","فيديو سرعة","فيديو مقصوص","فيديو محوّل","صوت مستخرج")
        // Matches the exact label or a name ending in a space plus the label, so "Folder MP3" is
        // excluded but "FolderMP3" is not.
        fun isOutputDir(n: String?) = n != null && outputLabels.any { n == it || n.endsWith(" $it") }
        // A name with no dot yields "", which is in no extension set; only a null name gives null.
        fun extOf(name: String?) = name?.substringAfterLast('.', "")?.lowercase()

        fun walk(dir: DocumentFile, relPath: String, depth: Int) {
            // Caps descent at 12 nested levels below the tree root, bounding cost on deep or
            // looping provider trees.
            if (depth > 12) return // recursion depth limit
            for (f in dir.listFiles()) {
                val name = f.name
                if (f.isDirectory && !isOutputDir(name)) {
                    // Paths are built with "/" and no leading slash; files directly in the root
                    // get an empty relativePath.
                    val next = if (relPath.isEmpty()) (name ?: "dir") else "$relPath/${name ?: "dir"}"
                    walk(f, next, depth + 1)
                } else if (f.isFile && extOf(name) != null && extOf(name) in exts) {
                    out += MediaRef(
                        uri = f.uri.toString(),
                        name = name ?: "file",
                        mime = f.type ?: "application/octet-stream",
                        size = f.length(),
                        lastModified = f.lastModified(),
                        relativePath = relPath
                    )
                } else if (f.isFile && name != null && name !in appFiles) {
                    // Files with a null name or in appFiles fall through uncounted, as do
                    // non-media files inside excluded output folders.
                    others++   // real user content we never touch — count, don't list
                }
            }
        }
        walk(root, "", 0)
        // Sorting by relativePath then name keeps root files first, since "" sorts before any
        // folder path.
        return out.sortedWith(compareBy({ it.relativePath }, { it.name })) to others
    }

    /** Ensure (create if needed) a subdirectory under the granted tree for output. */
    fun ensureOutputDir(treeUri: Uri, name: String): DocumentFile? {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        root.findFile(name)?.takeIf { it.isDirectory }?.let { return it }
        return root.createDirectory(name)
    }

    /**
     * Ensure a sibling output folder named "<source> <opLabel>". Uses the
     * source's parent if it is writable; otherwise creates the folder inside
     * the source dir.
     */
    fun ensureSiblingOutputDir(inputTreeUri: Uri, opLabel: String): DocumentFile? {
        val src = DocumentFile.fromTreeUri(context, inputTreeUri) ?: return null
        val sibName = "${src.name ?: "out"} $opLabel"
        val parent = src.parentFile
        // Prefer parent if it's writable
        val target = if (parent != null && parent.canWrite()) parent else src
        // Reuse a same-named directory if one is already there.
        target.findFile(sibName)?.let { if (it.isDirectory) return it }
        return target.createDirectory(sibName)
    }

    /** Copy a plain File into a target dir. */
    fun writeInto(dir: DocumentFile, fileName: String, mime: String, src: File): Boolean {
        // Empty or absent sources are refused so a zero-byte output is never created.
        if (!src.exists() || src.length() == 0L) return false
        val expected = src.length()
        val target = runCatching {
            // Any same-named document is deleted first; otherwise the provider may create a
            // renamed duplicate instead of replacing it.
            dir.findFile(fileName)?.delete()
            dir.createFile(mime, fileName)
        }.getOrNull() ?: return false
        val written = runCatching {
            context.contentResolver.openOutputStream(target.uri)?.use { out ->
                FileInputStream(src).use { it.copyTo(out) }
            } ?: -1L
        }.getOrNull()
        // Verify the full copy landed; on a partial write report failure
        // and don't leave a corrupt file.
        if (written == null) { runCatching { target.delete() }; return false }
        // A null stream yields -1, which never equals a positive expected size, so that case also
        // deletes the target and fails.
        if (written != expected) { runCatching { target.delete() }; return false }
        return true
    }

    // ───────── Batch helpers ─────────

    /** Direct subfolders of the granted tree. */
    fun listSubfolders(treeUri: Uri): List<DocumentFile> {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        // Sorting is by name with nulls first, as sortedBy orders nullable keys.
        return root.listFiles().filter { it.isDirectory }.sortedBy { it.name }
    }

    /** List media FLAT (no recursion) inside a specific subfolder DocumentFile. */
    fun listMediaIn(dir: DocumentFile, audio: Boolean): List<MediaRef> {
        val exts = if (audio) audioExts else videoExts
        fun extOf(n: String?) = n?.substringAfterLast('.', "")?.lowercase()
        return dir.listFiles()
            .filter { it.isFile && extOf(it.name) != null && extOf(it.name) in exts }
            .map {
                // relativePath is left at its default here because this listing is flat.
                MediaRef(
                    it.uri.toString(),
                    it.name ?: "file",
                    it.type ?: "application/octet-stream",
                    it.length(),
                    it.lastModified()
                )
            }
            .sortedBy { it.name }
    }

    /** Rename a document by URI; returns true on success. */
    fun renameDocument(uriString: String, newName: String): Boolean {
        val uri = Uri.parse(uriString)
        return runCatching {
            DocumentsContract.renameDocument(context.contentResolver, uri, newName) != null
        }.getOrDefault(false)
    }

    /**
     * Move [srcUriString] into [dir] as [fileName] (made unique in [dir]) with [mime].
     *
     * When [sourceParentUri] is supplied, tries `DocumentsContract.moveDocument`
     * first, renaming the source to the target name beforehand if needed. If that
     * is not possible, falls back to a byte copy into a new document and then
     * deletes the original.
     */
    fun moveUriInto(
        srcUriString: String,
        dir: DocumentFile,
        fileName: String,
        mime: String,
        sourceParentUri: Uri? = null
    ): MoveOutcome {
        var src = Uri.parse(srcUriString)
        var originalName: String? = null
        var target: DocumentFile? = null
        val outcome = runCatching {
            val safeName = uniqueNameIn(dir, fileName)

            // Fast path: SAF moveDocument.
            if (sourceParentUri != null) {
                val fast = runCatching {
                    // Rename to the target name before moving.
                    val file = DocumentFile.fromSingleUri(context, src)
                    // Renaming first makes the moved document arrive under the unique name, since
                    // moveDocument keeps the source's own name.
                    if (file?.name != safeName) {
                        DocumentsContract.renameDocument(context.contentResolver, src, safeName)
                            ?.let { src = it; originalName = file?.name }
                    }
                    DocumentsContract.moveDocument(
                        context.contentResolver, src, sourceParentUri, dir.uri
                    ) != null
                }.getOrDefault(false)
                // On a false or thrown fast path the fallback runs with src possibly already
                // renamed, so the copy reads the renamed document.
                if (fast) return MoveOutcome.FAST
            }

            // Fallback: byte-copy via streams, then delete the source.
            val created = dir.createFile(mime, safeName) ?: return@runCatching MoveOutcome.FAILED
            target = created
            val opened = context.contentResolver.openInputStream(src)?.use { input ->
                context.contentResolver.openOutputStream(created.uri)?.use { out ->
                    input.copyTo(out)
                    true
                } ?: false
            } ?: false
            // A missing input or output stream removes the created target and leaves the source
            // in place.
            if (!opened) return@runCatching MoveOutcome.FAILED
            // Only delete the source after the copy completed.
            DocumentFile.fromSingleUri(context, src)?.delete()
            MoveOutcome.COPIED
        }.getOrDefault(MoveOutcome.FAILED)
        if (outcome == MoveOutcome.FAILED) {
            target?.let { t -> runCatching { t.delete() } }
            originalName?.let { n -> runCatching { DocumentsContract.renameDocument(context.contentResolver, src, n) } }
        }
        return outcome
    }

    private fun uniqueNameIn(dir: DocumentFile, fileName: String): String {
        // Returns the name unchanged when free; otherwise numbers from 2, so "clip.mp3" taken with
        // "clip (2).mp3" also taken gives "clip (3).mp3".
        if (dir.findFile(fileName) == null) return fileName
        val dot = fileName.lastIndexOf('.')
        // A leading dot is not treated as an extension: ".nomedia" stays whole and becomes
        // ".nomedia (2)".
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        var n = 2
        while (dir.findFile("$base ($n)$ext") != null) n++
        return "$base ($n)$ext"
    }

    enum class MoveOutcome { FAST, COPIED, FAILED }
}
