/*
 * Finds duplicates inside a document tree the user picks and keeps the results across view-model
 * instances. Picking a folder persists its permission, then a background task walks the tree,
 * groups the entries, publishes the groups through the ui state flow and writes them to a result
 * cache. When the view model is created while a scan task is still listed, it waits for that task
 * to end before restoring the cache; otherwise it restores at once. Deleting an entry removes the
 * document, prunes the in-memory lists and every shown group, and saves the cache again.
 */
package com.garsario.ui.dup

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.ResultCache
import com.garsario.core.model.Operation
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class DupViewModel(app: Application) : AndroidViewModel(app) {

    private val appCtx = app as GarsaRioApp
    private val _ui = MutableStateFlow(DupUiState())
    val ui: StateFlow<DupUiState> = _ui.asStateFlow()

    /**
     * Set either by restoreCached or by onFolderPicked; while it is null, saveCached writes
     * nothing.
     */
    private var treeUri: Uri? = null

    private val resolver: ContentResolver get() = getApplication<Application>().contentResolver

    val hasFolder: Boolean get() = treeUri != null

    init {
        // A scan started by an earlier instance may still be running, so the state shows scanning
        // until that task disappears from the background task list.
        val active = appCtx.graph.backgroundTasks.value.firstOrNull { it.notifId == AppGraph.BackgroundNotifIds.DUP_SCAN }
        if (active != null) {
            _ui.update { it.copy(scanning = true, scanned = false) }
            viewModelScope.launch {
                // first suspends until an emitted task list holds no DUP_SCAN entry, so the cache
                // is read only after that scan has saved it.
                appCtx.graph.backgroundTasks.first { tasks -> tasks.none { it.notifId == AppGraph.BackgroundNotifIds.DUP_SCAN } }
                withContext(Dispatchers.IO) { restoreCached() }
            }
        } else {
            viewModelScope.launch(Dispatchers.IO) { restoreCached() }
        }
    }

    private fun restoreCached() {
        // With no cache or a blank uri, the state is left unchanged.
        val cached = ResultCache.load(getApplication(), "dup_last") ?: return
        val uriStr = cached.optString("uri").takeIf { it.isNotBlank() } ?: return
        treeUri = Uri.parse(uriStr)
        // The whole state is replaced rather than copied, so no field from the current state
        // survives the restore.
        _ui.value = DupUiState(
            scanning     = false,
            scanned      = true,
            folderName   = cached.optString("folderName"),
            fileGroups   = toDupGroups(cached.optJSONArray("fileGroups"),   false),
            folderGroups = toDupGroups(cached.optJSONArray("folderGroups"), true),
            similarNameGroups = toDupGroups(cached.optJSONArray("similarGroups"), false),
            savedAt      = cached.optLong("savedAt"),
        )
    }

    private fun saveCached() {
        val uri = treeUri?.toString() ?: return
        val state = _ui.value
        // These keys must match the ones restoreCached reads; the similar-name groups are stored
        // under "similarGroups".
        ResultCache.save(getApplication(),"dup_last",JSONObject().apply {
            put("uri", uri)
            put("folderName", state.folderName)
            put("savedAt", System.currentTimeMillis())
            put("fileGroups", state.fileGroups.toJsonArray())
            put("folderGroups", state.folderGroups.toJsonArray())
            put("similarGroups", state.similarNameGroups.toJsonArray())
        })
    }

    fun onFolderPicked(uri: Uri) {
        treeUri = uri
        appCtx.graph.saf.persistPermission(uri)
        viewModelScope.launch {
            val folderName = withContext(Dispatchers.IO) { appCtx.graph.saf.displayName(uri) }
            _ui.value = _ui.value.copy(
                scanning     = true,
                folderName   = folderName,
                scanned      = false,
                fileGroups   = emptyList(),
                folderGroups = emptyList(),
            )
            // كل فحص التكرارات يجري داخل runBackground — الشريط يبقى حتى انتهاء الفحص
            appCtx.graph.runBackground("فحص التكرارات — $folderName", AppGraph.BackgroundNotifIds.DUP_SCAN) {
                val ctx = com.garsario.core.AppLocale.wrap(getApplication())
                // The session job is opened inside the background task and closed with the total
                // number of groups found.
                val jobId = appCtx.jobs.createSessionJob(
                    Operation.DUP_SESSION, uri.toString(),
                    titleText = ctx.getString(R.string.session_dup_title, folderName))
                withContext(Dispatchers.IO) {
                    scan(uri)
                }
                // For example, 3 content groups, 1 folder group and 2 name groups give a total of
                // 6.
                val total = _ui.value.fileGroups.size + _ui.value.folderGroups.size + _ui.value.similarNameGroups.size
                appCtx.jobs.finishSessionJob(jobId, total)
                saveCached()
            }
        }
    }

    private suspend fun scan(uri: Uri) {
        // Cleared first so a second scan does not add to the entries of the first.
        allFiles.clear()
        allFolders.clear()

        val root = DocumentFile.fromTreeUri(getApplication(), uri)
        // The root's own name starts every relative path, so a child "a.txt" of root "Docs" gets
        // "Docs/a.txt"; with a null root name the path is just "a.txt".
        if (root != null) walk(root, root.name ?: "")

        regroup()
        // scanning only turns false after regroup has published the groups, so the UI never shows
        // scanned with empty lists from an earlier state.
        _ui.value = _ui.value.copy(scanning = false, scanned = true)
    }

    private val allFiles   = mutableListOf<DupEntry>()
    private val allFolders = mutableListOf<Pair<DupEntry, String>>()  // entry + signature

    /**
     * Returns the folder's signature, the MD5 of its sorted child descriptors, for example
     * "F:a:10|D:b:<sig of b>". The signature depends on child names, sizes and nested signatures
     * but not on the folder's own name. Children without a name are skipped, and sorting by name
     * makes the result independent of listing order.
     */
    private fun walk(dir: DocumentFile, rel: String): String {
        val parts = mutableListOf<String>()
        for (c in dir.listFiles().sortedBy { it.name ?: "" }) {
            val nm = c.name ?: continue
            val childRel = if (rel.isEmpty()) nm else "$rel/$nm"
            if (c.isDirectory) {
                val sig = walk(c, childRel)
                allFolders += DupEntry(nm, childRel, c.uri.toString(), 0L) to sig
                parts += "D:$nm:$sig"
            } else {
                val sz = c.length()
                allFiles += DupEntry(nm, childRel, c.uri.toString(), sz)
                parts += "F:$nm:$sz"
            }
        }
        // A folder with no named children hashes an empty string, which equals emptySig in
        // regroup.
        return md5(parts.joinToString("|").toByteArray(Charsets.UTF_8))
    }

    private fun regroup(save: Boolean = false) {
        // Files are first grouped by size, so only non-empty files that share a size with another
        // file get hashed. For example, with sizes 5, 5 and 7 only the two 5-byte files are read.
        // When hashing fails, the file's uri becomes its key, which keeps it out of any group
        // unless another entry has the same uri.
        val fileGroups = allFiles
            .filter { it.size > 0 }
            .groupBy { it.size }
            .values.filter { it.size > 1 }
            .flatMap { sameSize ->
                sameSize.groupBy { e -> contentHash(e.uri) ?: e.uri }
                      .values.filter { it.size > 1 }
                      .map { DupGroup(it, false) }
            }

        // Every empty folder has this signature, so excluding it keeps all empty folders from
        // forming one group.
        val emptySig = md5(ByteArray(0))
        val folderGroups = allFolders
            .filter { it.second != emptySig }
            .groupBy { it.second }
            .values.filter { it.size > 1 }
            .map { DupGroup(it.map { pair -> pair.first }, isFolder = true) }

        // ملفات متطابقة في المحتوى تظهر في «بالمحتوى» فقط — لا تُكرَّر في «بالاسم»
        val exactDupUris = fileGroups.flatMap { g -> g.items.map { it.uri } }.toHashSet()
        // Files whose normalized names match form a group when the shared name has at least three
        // characters. A group is kept only if at least one member is not already in a content
        // group.
        val similarNameGroups = allFiles
            .groupBy { normalizeName(it.name) }
            .values
            .filter { it.size > 1 && normalizeName(it.first().name).isNotBlank() && normalizeName(it.first().name).length >= 3 }
            .map { DupGroup(it, false) }
            .filter { g -> g.items.any { it.uri !in exactDupUris } }

        // Content groups are ordered by file size, largest first.
        _ui.value = _ui.value.copy(
            fileGroups   = fileGroups.sortedByDescending { it.items.firstOrNull()?.size ?: 0L },
            folderGroups = folderGroups,
            similarNameGroups = similarNameGroups,
        )
    }

    /**
     * For example, "My_Video-2.mp4" becomes "my_video-2", then "myvideo2", then "myvideo". A name
     * without a dot is kept whole before the cleanup.
     */
    private fun normalizeName(name: String): String {
        // إزالة الامتداد + تنظيف الرموز وأرقام التسلسل الخلفية + تصغير الأحرف
        return name.substringBeforeLast('.')
            .lowercase()
            .replace(Regex("[\\s\\-_.،,؛;()\\[\\]]"), "")
            // إزالة أرقام تتبع مباشرة بنهاية النص (مثل video1, video2)
            .trimEnd { it.isDigit() }
            .trim()
    }

    /**
     * Reads the stream in 64 KiB chunks and returns lowercase hex. The result is null when the
     * stream cannot be opened or any read throws.
     */
    private fun contentHash(uriString: String): String? = runCatching {
        resolver.openInputStream(Uri.parse(uriString))?.use { ins ->
            val md = MessageDigest.getInstance("MD5"); val buf = ByteArray(65536); var r = ins.read(buf)
            while (r > 0) { md.update(buf, 0, r); r = ins.read(buf) }
            md.digest().joinToString("") { "%02x".format(it) }
        }
    }.getOrNull()

    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Nothing changes in memory when the delete fails or throws.
     */
    fun delete(entry: DupEntry, isFolder: Boolean) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching { DocumentsContract.deleteDocument(resolver, Uri.parse(entry.uri)) }.getOrDefault(false)
            }
            if (!ok) return@launch  // ignore if OS denied/blocked the operation
            // The in-memory lists are pruned as well, so a later regroup does not bring the
            // deleted entry back. A deleted folder takes everything beneath it along.
            fun gone(e: DupEntry) = e.uri == entry.uri || isFolder && e.path.startsWith(entry.path + "/")
            // The trailing "/" limits the prefix match to real descendants: deleting "Docs/x"
            // removes "Docs/x/a.txt" but not "Docs/xy/a.txt".
            allFolders.removeAll { gone(it.first) }
            allFiles.removeAll { gone(it) }
            val s = _ui.value
            // A group left with fewer than two items is no longer a duplicate and is dropped.
            _ui.value = s.copy(
                fileGroups   = s.fileGroups.map { g -> g.copy(items = g.items.filterNot   { gone(it) }) }.filter { it.items.size > 1 },
                folderGroups = s.folderGroups.map { g -> g.copy(items = g.items.filterNot { gone(it) }) }.filter { it.items.size > 1 },
                similarNameGroups = s.similarNameGroups.map { g -> g.copy(items = g.items.filterNot { gone(it) }) }.filter { it.items.size > 1 },
            )
            saveCached()
        }
    }

    /**
     * isFolder is not written; toDupGroups gets it back from the array the group was stored in.
     */
    private fun List<DupGroup>.toJsonArray() = org.json.JSONArray().apply {
        forEach { g -> put(org.json.JSONObject().apply {
            put("items", org.json.JSONArray().apply { g.items.forEach { e -> put(org.json.JSONObject().apply {
                put("name", e.name); put("path", e.path); put("uri", e.uri); put("size", e.size)
            }) } })
        }) }
    }

    /**
     * Missing fields fall back to empty strings, size 0, or an empty item list.
     */
    private fun toDupGroups(arr: org.json.JSONArray?, isFolder: Boolean): List<DupGroup> {
        if (arr == null) return emptyList()
        return buildList { for (i in 0 until arr.length()) {
            val items = arr.getJSONObject(i).optJSONArray("items") ?: org.json.JSONArray()
            add(DupGroup((0 until items.length()).map { j ->
                items.getJSONObject(j).let { DupEntry(it.optString("name"), it.optString("path"), it.optString("uri"), it.optLong("size")) }
            }, isFolder))
        } }
    }
}
