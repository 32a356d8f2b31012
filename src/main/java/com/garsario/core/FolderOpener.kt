package com.garsario.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast
import com.garsario.core.storage.StorageAccess
import java.io.File

/**
 * Open the folder containing [localPath] in a file manager.
 *
 * Handles both `content://` URIs and plain file paths. Shows a toast when
 * no folder can be derived from the path.
 */
fun openContainingFolder(context: Context, localPath: String) {
    // A path that StorageAccess can't resolve to a File becomes null and ends in the toast below.
    val realPath = if (localPath.startsWith("content://")) {
        StorageAccess.derivePath(localPath)?.absolutePath
    } else localPath
    // File.parent is null for a bare name with no separator, e.g. "video.mp4", which also takes
    // the failure branch.
    val folderPath = realPath?.let { java.io.File(it).parent }
    if (folderPath == null) {
        FileLog.e("FolderOpener",
            "openContainingFolder: couldn't derive a folder from $localPath")
        Toast.makeText(context, "تعذّر فتح المجلد", Toast.LENGTH_SHORT).show()
        return
    }
    openFolder(context, folderPath)
}

/**
 * Open a specific folder inside a SAF tree-uri.
 *
 * First maps the tree-URI back to a real path (works for external-storage
 * trees) and delegates to [openFolder]; if that fails, tries a VIEW intent
 * on the document uri with a directory MIME type.
 *
 * @param treeUri     the folder's document-tree uri.
 * @param relativePath relative path under the tree (empty = root).
 */
fun openTreeUriFolder(context: Context, treeUri: Uri, relativePath: String = "") {
    // 1. Map back to a real path when the tree is inside external storage.
    val realRoot = safTreeToRealPath(treeUri)
    if (realRoot != null) {
        val target = if (relativePath.isEmpty()) realRoot else "$realRoot/$relativePath"
        if (openFolder(context, target, showFailureToast = false)) return
    }
    // 2. Pure content:// fallback: direct VIEW intent on the document
    // uri with directory mime.
    val treeDocId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
    if (treeDocId != null) {
        // Document ids of the external-storage provider are "volume:sub/path", so appending
        // "/relative" names the child folder.
        val targetDocId = if (relativePath.isEmpty()) treeDocId
                          else "$treeDocId/$relativePath"
        val docUri = runCatching {
            DocumentsContract.buildDocumentUriUsingTree(treeUri, targetDocId)
        }.getOrNull()
        if (docUri != null &&
            tryView(context, docUri, "vnd.android.document/directory", grantRead = true)
        ) return
    }
    // Reached both when no tree id could be read and when every intent failed.
    FileLog.e("FolderOpener",
        "openTreeUriFolder: every attempt failed for $treeUri/$relativePath")
    Toast.makeText(context, "تعذّر فتح المجلد", Toast.LENGTH_SHORT).show()
}

/**
 * Open [folderPath] in a file manager; returns whether any attempt succeeded.
 * The failure toast is optional so callers can try other routes first.
 */
fun openFolder(
    context: Context,
    folderPath: String,
    showFailureToast: Boolean = true,
): Boolean {
    // For paths under primary storage, try a tree-URI VIEW intent first.
    val externalRoot = Environment.getExternalStorageDirectory().absolutePath
    // Plain prefix match: a sibling such as "/storage/emulated/01" would also match, leaving a sub
    // of "1".
    if (folderPath.startsWith(externalRoot)) {
        val sub = folderPath.removePrefix(externalRoot).trimStart('/')
        // The volume root's id keeps the trailing colon with an empty sub-path.
        val docId = if (sub.isEmpty()) "primary:" else "primary:$sub"
        val treeUri = runCatching {
            DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", docId,
            )
        }.getOrNull()
        // A null MIME type sets only the data, so the receiver resolves the type itself.
        if (treeUri != null &&
            tryView(context, treeUri, mimeType = null, grantRead = true)
        ) return true
    }
    val uri = Uri.fromFile(java.io.File(folderPath))
    // Then try file-URI VIEW intents with several directory MIME types.
    for (mime in listOf("resource/folder", "vnd.android.document/directory",
                        "inode/directory", "*/*")) {
        if (tryView(context, uri, mime, grantRead = false)) return true
    }
    // Last-ditch: a chooser for any app that handles a file URI.
    val chooserOk = runCatching {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "*/*")
        }
        context.startActivity(
            Intent.createChooser(intent, "افتح باستخدام").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
    }.onFailure {
        FileLog.e("FolderOpener",
            "chooser fallback failed for $folderPath: ${it.message}")
    }.isSuccess
    // Success only means some activity started, not that it showed the folder.
    if (chooserOk) return true
    FileLog.e("FolderOpener",
        "openFolder: every attempt failed for $folderPath")
    if (showFailureToast) {
        Toast.makeText(context, "تعذّر فتح المجلد", Toast.LENGTH_SHORT).show()
    }
    return false
}

/**
 * Returns false instead of throwing when no activity matches or startActivity fails, so callers
 * can chain attempts.
 */
private fun tryView(
    context: Context,
    uri: Uri,
    mimeType: String?,
    grantRead: Boolean,
): Boolean = runCatching {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        if (mimeType != null) setDataAndType(uri, mimeType) else data = uri
        // Needed because the context may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (grantRead) addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(intent)
}.onFailure {
    FileLog.e("FolderOpener",
        "attempt failed (mime=$mimeType) for $uri: ${it.message}")
}.isSuccess

/**
 * Map a SAF tree-URI of the external-storage provider back to a real
 * filesystem path. Returns null for other providers or tree ids that
 * can't be parsed.
 */
fun safTreeToRealPath(uri: Uri): String? {
    if (uri.scheme != "content") return null
    if (uri.authority != "com.android.externalstorage.documents") return null
    val treeDocId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
        ?: return null
    // `primary:Movies/foo` → root `/storage/emulated/0/`
    val colon = treeDocId.indexOf(':')
    // An id without a volume prefix can't be mapped and yields null.
    if (colon < 0) return null
    val volume  = treeDocId.substring(0, colon)
    val sub     = treeDocId.substring(colon + 1)
    // Non-primary volumes map to "/storage/<volume>", e.g. "1234-ABCD:DCIM" gives
    // "/storage/1234-ABCD/DCIM".
    val root = if (volume.equals("primary", ignoreCase = true))
        Environment.getExternalStorageDirectory().absolutePath
    else "/storage/$volume"
    return if (sub.isEmpty()) root else "$root/$sub"
}
