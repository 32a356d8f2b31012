package com.garsario.core.storage

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.content.ContextCompat
import java.io.File

/**
 * "All-files" access: lets the app read/write any path directly instead of only
 * a SAF-granted tree, plus helpers that map SAF URIs to raw filesystem paths.
 */
object StorageAccess {

    /** "Access all files" granted (Settings → All files access). */
    fun hasAllFiles(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * True when the SAF tree lives on a non-`primary` volume (`content://…/tree/<VOLUME-ID>:`),
     * e.g. an external card. False on any failure. See [realDir].
     */
    fun isExternalVolume(treeUri: Uri): Boolean = runCatching {
        val docId = DocumentsContract.getTreeDocumentId(treeUri) ?: return@runCatching false
        !docId.substringBefore(':').equals("primary", ignoreCase = true)
    }.getOrDefault(false)

    /**
     * The raw file backing a SAF **document** URI string (see [derivePath]),
     * or `null` if it can't be derived or doesn't exist.
     */
    fun realFile(uriString: String): File? = derivePath(uriString)?.takeIf { it.exists() }

    /**
     * Converts a document content URI string to its on-disk path by decoding the SAF
     * `<volumeId>:<relative-path>` document id. `primary` → external storage root; any
     * other volume id → `/storage/<id>/…`. Returns `null` on any decode failure. No existence check.
     */
    fun derivePath(uriString: String): File? = runCatching {
        val docId = DocumentsContract.getDocumentId(Uri.parse(uriString)) ?: return@runCatching null
        val (volume, rel) = docId.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        if (volume.equals("primary", ignoreCase = true))
            File(Environment.getExternalStorageDirectory(), rel)
        else
            File("/storage/$volume/$rel")
    }.getOrNull()

    /**
     * Derives a SAF tree URI's backing **raw filesystem directory**
     * (`content://…/tree/primary:Download/x` → `<external storage>/Download/x`),
     * or null if it can't be resolved.
     *
     * `primary` → the external storage root, any other volume id → `/storage/<id>/...`.
     * The resolved dir (or its parent) must actually exist, so a bogus/unmounted
     * volume is rejected.
     */
    fun realDir(treeUri: Uri): File? = runCatching {
        val docId = DocumentsContract.getTreeDocumentId(treeUri) ?: return@runCatching null
        val (volume, rel) = docId.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val dir = if (volume.equals("primary", true))
            File(Environment.getExternalStorageDirectory(), rel)
        else
            File("/storage/$volume/$rel")
        // Accept only if it exists, or can be created (parent exists) — never a
        // path on an absent volume.
        if (dir.exists() || dir.parentFile?.exists() == true) dir else null
    }.getOrNull()

    /**
     * Finds a **persisted, readable SAF tree grant whose backing real dir covers
     * [absolutePath]**, or null if there is none.
     *
     * Compares absolute paths and requires a component boundary after the prefix,
     * so a tree can't claim a sibling that merely shares a string prefix
     * (`/Download` ≠ `/DownloadX`).
     */
    fun findCoveringTreeUri(context: Context, absolutePath: String): Uri? {
        val target = File(absolutePath).absolutePath
        return context.contentResolver.persistedUriPermissions
            .asSequence()
            .filter { it.isReadPermission }
            .mapNotNull { perm ->
                val dir = realDir(perm.uri)?.absolutePath
                if (dir == null) null else perm.uri to dir
            }
            // Covers when `target == dir` or `target` is inside `dir`.
            .firstOrNull { (_, dir) -> target == dir || target.startsWith("$dir/") }
            ?.first
    }

}

/**
 * Initial folder for the system directory picker: the internal storage root
 * (`primary:`) of the external storage documents provider.
 */
fun internalStorageInitialUri(): Uri =
    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:")
