/*
 * Turns a library tree node into a single-file job under a granted tree URI. It makes the node's
 * path relative to the tree's real directory, then walks the document tree one segment at a time
 * to reach that file. It then enqueues a job holding one media reference.
 */
package com.garsario.ui.youtube

import android.app.Application
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.garsario.GarsaRioApp
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.core.storage.StorageAccess
import com.garsario.data.saf.MediaRef
import java.io.File

/** ينشئ Job لملف داخل شجرة URI المختارة. */
internal suspend fun DownloadHistoryViewModel.treeFileOperationOk(
    treeUri: Uri,
    node: LibraryTreeNode,
    op: Operation,
): Boolean {
    val root = StorageAccess.realDir(treeUri) ?: return false
    val rel = File(node.absolutePath).absolutePath
        .removePrefix(root.absolutePath).trim(*charArrayOf())
    // A blank relative path, as when the node is the tree root itself, points at no file.
    if (rel.isBlank()) return false
    var cur = DocumentFile.fromTreeUri(getApplication<Application>(), treeUri) ?: return false
    for (seg in rel.split(*charArrayOf())) {
        cur = cur.findFile(seg) ?: return false
    }
    // A missing segment or a directory at the end returns false, so no job is created.
    if (!cur.isFile) return false
    val ref = MediaRef(
        uri = cur.uri.toString(),
        name = cur.name ?: node.name,
        mime = cur.type ?: if (node.name.isAudioFile()) "audio/mpeg" else "video/mp4",
        size = cur.length(),
        lastModified = cur.lastModified(),
        relativePath = rel.substringBeforeLast('/', ""),
    )
    getApplication<GarsaRioApp>().jobs.createAndEnqueue(
        op = op,
        params = JobParams(),
        treeUri = treeUri,
        files = listOf(ref),
    )
    return true
}
