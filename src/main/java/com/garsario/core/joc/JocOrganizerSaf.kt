/*
 * Reorganizes a music folder tree reached through the Storage Access Framework and reports on the
 * result. organize runs a fixed sequence: it recovers files left in __MGTMP folders, gives every
 * non-empty MP3 a global number, reorders and renames files folder by folder from deepest to
 * shallowest, renames subfolders, and then lists the tree again to build a tree text, a CSV, file
 * references and a playback-order report. All moves go through moveDoc, which falls back to
 * copy-then-delete. The snapshot map and the four counters are instance state shared by these
 * steps and returned in JocOutcome.
 */
package com.garsario.core.joc

import android.content.Context
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

/**
 * Organizes an MP3 card tree over SAF. Tracks are numbered globally in walk order, each
 * folder's files are moved out to a temporary "__MGTMP" subfolder and back in that order
 * (so the physical order on the card matches) and renamed via [JocNaming], subfolders get
 * zero-padded "NNN - Name" names, zero-byte files and emptied folders are moved into a
 * top-level "تالف" folder, and every rename is recorded for undo.
 */
class JocOrganizerSaf(private val ctx: Context, private val log: (String) -> Unit) {

    private val resolver = ctx.contentResolver

    /**
     * Counters start at zero and are only ever incremented. totalFiles is the denominator of the
     * progress percentage, and the other three are returned in JocOutcome.
     */
    private var totalFiles = 0
    private var ordered = 0
    private var corruptFiles = 0
    private var emptyDirs = 0

    /** URI after organizing → name before organizing, for undo. Filled by reorderFolder
     *  and by renameFolders; returned on the outcome. */
    private val snapshot = mutableMapOf<String, String>()

    /** @param addNumbers passed to [JocNaming.finalName]; whether final file names carry
     *  their number. */
    fun organize(root: DocumentFile, addNumbers: Boolean = true): JocOutcome {
        // If the "تالف" folder can neither be found nor created, the root itself becomes the
        // destination, so zero-byte files and empty folders are moved into the root instead.
        val trashDir = ensureDir(root, "تالف") ?: root
        log("🔍 جاري مسح الكارت...")

        // Recovery runs before numbering so that files returned from a stranded __MGTMP folder
        // receive global numbers and are reordered like any other file.
        recoverStrandedTemp(root)

        val (globalNums, _) = assignGlobalNumbers(root)
        totalFiles = globalNums.size

        // Deepest folders come first, so a parent is checked for emptiness only after each of its
        // subfolders has already had the chance to be moved to the trash.
        val dirs = collectDirs(root)
            .filterNot { it.first.name == "تالف" || it.first.name == "__MGTMP" }
            .sortedByDescending { it.second }
        log("🔢 $totalFiles ملف — ${dirs.size} مجلد")

        dirs.forEachIndexed { i, (dir, _, parent) ->
            val idx = i + 1
            reorderFolder(dir, trashDir, globalNums, addNumbers, idx, dirs.size)
            // The root is never moved. Parent is the srcParent that moveDoc needs, and collectDirs
            // gives null only for the root.
            if (dir.uri != root.uri && parent != null) {
                val now = dir.listFiles()
                if (now.isEmpty() && move(dir, parent, trashDir)) {
                    emptyDirs++
                    log("🗑 مجلد فارغ: ${dir.name}")
                }
            }
        }

        // Folder renaming runs after all files have been reordered.
        renameFolders(root)

        // The tree is listed again after every move and rename, so the report shows the names as
        // they are on the card now.
        val (tree, csv, refs) = buildTreeAndCsv(root)
        val playbackReport = buildPlaybackReport(root)
        return JocOutcome(ordered, corruptFiles, emptyDirs, tree, snapshot, csv, refs, playbackReport)
    }

    // --- global numbering ---

    private fun assignGlobalNumbers(root: DocumentFile): Pair<Map<String, Int>, Int> {
        // Within a folder, files whose stem yields a sequence number come first in ascending
        // sequence, then the rest by lowercase title, then each subfolder by name. For example, if
        // "02 x.mp3" has seq 2 and "a.mp3" has none, they become 1 and 2, and a file in subfolder
        // B becomes 3.
        val nums = mutableMapOf<String, Int>()
        var counter = 0
        fun walk(dir: DocumentFile) {
            val children = dir.listFiles()
            val mp3s = children.filter {
                // Zero-byte files get no number here, and reorderFolder later moves them to the
                // trash.
                it.isFile && it.name?.endsWith(".mp3", ignoreCase = true) == true && it.length() > 0
            }
            val planned = mp3s.map { f ->
                val stem = (f.name ?: "").substringBeforeLast('.', f.name ?: "")
                val (seq, title) = JocOrganizer.extractSeqAndTitle(stem)
                Triple(f, seq, title)
            }
            val numbered = planned.filter { it.second != null }.sortedBy { it.second }
            val unnumbered = planned.filter { it.second == null }
                .sortedBy { it.third.lowercase() }
            for ((f, _, _) in numbered + unnumbered) {
                counter++
                nums[f.uri.toString()] = counter
            }
            children
                .filter { it.isDirectory && it.name != "تالف" && it.name != "__MGTMP" }
                .sortedBy { it.name }
                .forEach { walk(it) }
        }
        walk(root)
        // The second value is the digit count of the highest number, at least 3: 120 files give 3
        // and 1500 give 4.
        return nums to counter.toString().length.coerceAtLeast(3)
    }

    private fun reorderFolder(
        dir: DocumentFile, trashDir: DocumentFile, globalNums: Map<String, Int>,
        addNumbers: Boolean, idx: Int, total: Int,
    ) {
        data class Plan(val original: String, val n: Int, val finalName: String)

        val all = dir.listFiles()
        val mp3s = all.filter { it.isFile && it.name?.endsWith(".mp3", ignoreCase = true) == true }
        if (mp3s.isEmpty()) return

        val valid = mutableListOf<DocumentFile>()
        for (f in mp3s) {
            if (f.length() == 0L) {
                if (move(f, dir, trashDir)) { corruptFiles++; log("🗑 تالف (0 بايت): ${f.name}") }
            } else valid.add(f)
        }
        if (valid.isEmpty()) return

        // Files missing from globalNums sort last because they fall back to Int.MAX_VALUE.
        val sorted = valid.sortedBy { globalNums[it.uri.toString()] ?: Int.MAX_VALUE }
        // The name width follows the number of files in this folder, not in the whole card. For
        // example, 1200 files give width 4, and 12 files still give width 3.
        val w = sorted.size.toString().length.coerceAtLeast(3)
        val plans = sorted.mapIndexed { i, f ->
            val stem = (f.name ?: "").substringBeforeLast('.', f.name ?: "")
            val title = JocOrganizer.extractSeqAndTitle(stem).second
            // The final name uses the position within this folder (i + 1), while n keeps the
            // global number that decides the order of moving back.
            Plan(f.name ?: "", globalNums[f.uri.toString()] ?: 0,
                JocNaming.finalName(i + 1, w, title, addNumbers))
        }

        // Move every file into a temp subfolder
        val temp = ensureDir(dir, "__MGTMP") ?: return
        val inTemp = mutableMapOf<String, DocumentFile>()
        for ((f, p) in sorted.zip(plans)) {
            // Only files that reached the temp folder are tracked, keyed by their original name.
            // Files that could not move out stay in dir under their old names and get no snapshot
            // entry.
            moveDoc(f, dir, temp)?.let { inTemp[p.original] = it }
        }
        if (inTemp.isEmpty()) {
            deleteTempIfEmpty(temp)
            log("($idx/$total) ⚠️ «${dir.name}» — تعذّر النقل، تخطّي")
            return
        }

        var actualOrdered = 0
        var failedBack = 0
        // Each move back creates the file in the folder again, so moving back in ascending global
        // number gives the intended physical order.
        for (p in plans.sortedBy { it.n }) {
            val t = inTemp[p.original] ?: continue
            val back = moveDoc(t, temp, dir)
            if (back == null) { failedBack++; continue }
            // Rename onto the final name; record final URI → original name for undo.
            val renamed = if (back.name == p.finalName) back.uri else runCatching {
                DocumentsContract.renameDocument(resolver, back.uri, p.finalName)
            }.getOrNull() ?: back.uri
            snapshot[renamed.toString()] = p.original
            actualOrdered++
        }
        ordered += actualOrdered
        if (failedBack > 0) {
            // What couldn't move back stays in __MGTMP for recovery.
            log("($idx/$total) ⚠️ «${dir.name}» — تعذّر إرجاع $failedBack ملف، محفوظة في __MGTMP")
        }
        deleteTempIfEmpty(temp)
        // This is integer division on the running total. For example, 37 of 120 gives 30.
        val pct = if (totalFiles > 0) ordered * 100 / totalFiles else 0
        log("($idx/$total) ✓ «${dir.name}» — $actualOrdered ملف — إجمالي: $ordered/$totalFiles ($pct%)")
        log("PROGRESS:$ordered")
    }

    // --- folder renaming ---

    private fun renameFolders(root: DocumentFile) {
        // Folders are taken deepest first and each parent only once. Children are therefore
        // renamed before their parent, and a parent's URI is still valid when its children are
        // listed.
        val all = collectDirs(root)
            .filter { it.second > 0 && it.first.name != "تالف" && it.first.name != "__MGTMP" }
            .sortedByDescending { it.second }
        val done = mutableSetOf<String>()
        for ((_, _, parent) in all) {
            if (parent == null || !done.add(parent.uri.toString())) continue
            val siblings = parent.listFiles().filter {
                it.isDirectory && it.name != "تالف" && it.name != "__MGTMP"
            }
            if (siblings.isEmpty()) continue
            val planned = siblings.map { d ->
                val (seq, title) = JocOrganizer.extractSeqAndTitle(d.name ?: "")
                Triple(d, seq, JocOrganizer.cleanTitle(title))
            }
            val numbered = planned.filter { it.second != null }.sortedBy { it.second }
            val unnumbered = planned.filter { it.second == null }
                .sortedBy { it.third.lowercase() }
            val sorted = numbered + unnumbered
            // This is the same width rule as for files. For example, 7 siblings with titles A to G
            // become "001 - A" through "007 - G".
            val w = sorted.size.toString().length.coerceAtLeast(3)
            sorted.forEachIndexed { i, (d, _, title) ->
                val newName = "${JocNaming.zpad(i + 1, w)} - $title"
                val old = d.name ?: ""
                if (old != newName) {
                    val newUri = runCatching {
                        DocumentsContract.renameDocument(resolver, d.uri, newName)
                    }.getOrNull()
                    if (newUri != null) {
                        // Entries recorded beneath the folder are re-keyed to the URIs its new name gives them.
                        val oldPrefix = d.uri.toString() + "%2F"
                        for (k in snapshot.keys.filter { it.startsWith(oldPrefix) }) {
                            snapshot["$newUri%2F" + k.removePrefix(oldPrefix)] = snapshot.remove(k)!!
                        }
                        // The folder's own undo entry maps its new URI back to its name before
                        // this rename.
                        snapshot[newUri.toString()] = old
                        log("📁 مجلد: «$old» → «$newName»")
                    }
                }
            }
        }
    }

    // --- SAF move primitive: DocumentsContract.moveDocument first; if the provider can't
    //     move, copy into a new document, check the byte count, then delete the source. ---
    private fun moveDoc(src: DocumentFile, srcParent: DocumentFile, targetDir: DocumentFile): DocumentFile? {
        val movedUri = runCatching {
            DocumentsContract.moveDocument(resolver, src.uri, srcParent.uri, targetDir.uri)
        }.getOrNull()
        // A successful provider move needs no copy, and the returned document is built from the
        // URI that the move returns.
        if (movedUri != null) return DocumentFile.fromSingleUri(ctx, movedUri)

        val name = src.name ?: return null
        // An empty or missing type is replaced by "audio/mpeg" for the new document.
        val mime = src.type?.takeIf { it.isNotEmpty() } ?: "audio/mpeg"
        val expected = src.length()
        val dest = targetDir.createFile(mime, name) ?: return null
        return runCatching {
            // copied is -1 when either stream cannot be opened, and that counts as failure.
            val copied = resolver.openInputStream(src.uri)?.use { input ->
                resolver.openOutputStream(dest.uri)?.use { output -> input.copyTo(output) } ?: -1L
            } ?: -1L
            // The byte count is compared only when the source reported a positive length. For
            // example, if 5000 bytes were expected and 4096 were copied, the new file is deleted,
            // null is returned and the source is kept.
            val ok = copied >= 0L && (expected <= 0L || copied == expected)
            // The source is deleted only after a verified copy. If that delete fails, the copy is
            // removed, so the file is never left in both places.
            if (ok && src.delete()) dest else { dest.delete(); null }
        }.onFailure { dest.delete() }.getOrNull()
    }

    /**
     * __MGTMP folders are never deleted while they still hold files. Recursively scan for
     * __MGTMP folders left behind by an aborted previous run, move their files back into
     * the parent folder, and delete only the ones that end up empty.
     */
    private fun recoverStrandedTemp(d: DocumentFile, depth: Int = 0) {
        // Recursion stops below depth 12, the same limit that collectDirs uses.
        if (depth > 12) return
        val children = d.listFiles()
        children.firstOrNull { it.isDirectory && it.name == "__MGTMP" }?.let { temp ->
            val stranded = temp.listFiles().filter { it.isFile }
            if (stranded.isNotEmpty()) {
                log("♻️ استرجاع ${stranded.size} ملف من __MGTMP في «${d.name}»")
                // Each file goes back to the parent folder under its temp name. Files that fail to
                // move stay in __MGTMP, and deleteTempIfEmpty then leaves the folder in place.
                for (f in stranded) moveDoc(f, temp, d)
            }
            deleteTempIfEmpty(temp)
        }
        for (sub in children) {
            if (sub.isDirectory && sub.name != "__MGTMP" && sub.name != "تالف") {
                recoverStrandedTemp(sub, depth + 1)
            }
        }
    }

    /** Delete a __MGTMP folder only once it's empty; otherwise warn and leave it. */
    private fun deleteTempIfEmpty(temp: DocumentFile) {
        if (temp.listFiles().isEmpty()) temp.delete()
        else log("⚠️ ملفات بقيت في __MGTMP — تُركت سليمة")
    }

    private fun move(src: DocumentFile, srcParent: DocumentFile, targetDir: DocumentFile): Boolean =
        moveDoc(src, srcParent, targetDir) != null

    private fun ensureDir(parent: DocumentFile, name: String): DocumentFile? {
        // An existing directory with that name is reused, so repeated runs share one "تالف" folder
        // and one __MGTMP folder.
        val found = parent.findFile(name)
        if (found != null && found.isDirectory) return found
        return parent.createDirectory(name)
    }

    // --- tree / CSV ---

    private fun collectDirs(root: DocumentFile): List<Triple<DocumentFile, Int, DocumentFile?>> {
        val out = mutableListOf<Triple<DocumentFile, Int, DocumentFile?>>()
        // Each entry is the folder, its depth (the root is 0) and its parent. Both organize and
        // renameFolders sort on the depth, and the parent is used for moves and sibling listing.
        fun walk(d: DocumentFile, depth: Int, parent: DocumentFile?) {
            if (depth > 12) return
            out.add(Triple(d, depth, parent))
            d.listFiles()
                .filter { it.isDirectory && it.name != "تالف" && it.name != "__MGTMP" }
                .forEach { walk(it, depth + 1, d) }
        }
        walk(root, 0, null)
        return out
    }

    /** Lists every MP3 in playback order (folders before files at each level, each by
     *  name) as "NNN  relative/path", skipping __MGTMP and تالف, followed by the total. */
    private fun buildPlaybackReport(root: DocumentFile): String {
        val sb = StringBuilder("ترتيب التشغيل على المشغل\nالجذر: ${root.name}/\n")
        val div = "═".repeat(55)
        sb.append(div).append('\n')
        var counter = 0

        fun walk(dir: DocumentFile, relPath: String) {
            val children = dir.listFiles()
                .filter { it.name != "__MGTMP" && it.name != "تالف" }
                .sortedWith(compareBy({ it.isFile }, { it.name }))
            for (child in children) {
                val nm = child.name ?: continue
                if (child.isDirectory) {
                    walk(child, if (relPath.isEmpty()) nm else "$relPath/$nm")
                } else if (nm.endsWith(".mp3", ignoreCase = true)) {
                    counter++
                    val prefix = if (relPath.isEmpty()) "" else "$relPath/"
                    // Locale.US keeps the digits ASCII. "%03d" pads to three digits and prints
                    // larger counts in full, such as 1000.
                    sb.append(String.format(Locale.US, "%03d", counter)).append("  ")
                        .append(prefix).append(nm).append('\n')
                }
            }
        }

        walk(root, "")
        sb.append(div).append('\n')
        sb.append("الإجمالي: $counter ملف")
        return sb.toString()
    }

    private fun buildTreeAndCsv(root: DocumentFile): Triple<String, String, List<JocFileRef>> {
        val tree = StringBuilder("${root.name}/\n")
        val csv = StringBuilder("التسلسل العالمي,الاسم\n")
        val refs = mutableListOf<JocFileRef>()
        var counter = 0

        fun walk(dir: DocumentFile, prefix: String) {
            // Only __MGTMP is skipped, so the "تالف" folder and the files inside it appear in the
            // tree, the CSV and refs with their own numbers.
            val children = dir.listFiles()
                .filter { it.name != "__MGTMP" }
                .sortedWith(compareBy({ it.isFile }, { it.name }))
            // The last child gets "└─ " and a blank continuation, and every other child gets "├─ "
            // and a "│  " continuation, so deeper lines keep the vertical bars of any ancestors
            // that still have siblings below them.
            children.forEachIndexed { idx, child ->
                val last = idx == children.lastIndex
                val branch = if (last) "└─ " else "├─ "
                val cont = if (last) "   " else "│  "
                val nm = child.name ?: "?"
                if (child.isDirectory) {
                    tree.append(prefix).append(branch).append(nm).append("/\n")
                    walk(child, prefix + cont)
                } else if (nm.endsWith(".mp3", ignoreCase = true)) {
                    counter++
                    tree.append(prefix).append(branch).append("[$counter] ").append(nm).append('\n')
                    csv.append(counter).append(',').append(csvCell(nm)).append('\n')
                    // The number here is the file's position in this listing, not the global
                    // number assigned before organizing.
                    refs.add(JocFileRef(counter, nm, child.uri.toString(), child.length()))
                }
            }
        }
        walk(root, "")
        return Triple(tree.toString(), csv.toString(), refs)
    }

    /**
     * A cell is quoted only when it contains a comma or a double quote, and inner quotes are
     * doubled: a"b,c becomes "a""b,c".
     */
    private fun csvCell(v: String): String =
        if (v.contains(',') || v.contains('"')) "\"${v.replace("\"", "\"\"")}\"" else v
}
