/*
 * Compares two user-picked folder trees through the Storage Access Framework and keeps the result
 * in a state flow for the screen. compare() and sync() walk both trees into path-to-size maps.
 * They merge the maps into one path-sorted list of entries marked only in A, only in B, same size
 * or different size, and store that list with the folder URIs as JSON in the result cache, which
 * init reads back when the model is created. Actions that touch a folder return early or report
 * failure while its stored URI is null. delete() and sync() change files on disk and then patch or
 * rebuild the list, while startOperation() hands a single file to the job queue.
 */
package com.garsario.ui.compare

import android.app.Application
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.R
import com.garsario.core.AppLocale
import com.garsario.core.ResultCache
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.data.saf.MediaRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class CompareViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be GarsaRioApp.
     */
    private val graph = (app as GarsaRioApp).graph
    private val saf = graph.saf
    // Plain stored URIs — null before the user picks folders
    private var _uriA: Uri? = null
    private var _uriB: Uri? = null

    /**
     * Read-only views of the stored URIs; these change on pick or restore, while observers of the
     * state flow see them through CompareUiState.
     */
    val treeUriA: Uri? get() = _uriA
    val treeUriB: Uri? get() = _uriB

    /**
     * Every mutation replaces the whole CompareUiState through copy or a new instance.
     */
    private val _ui = MutableStateFlow(CompareUiState())
    val ui: StateFlow<CompareUiState> = _ui.asStateFlow()

    init {
        // A compare started by an earlier instance of this model may still be running in the
        // background under the COMPARE notification id.
        val running = graph.backgroundTasks.value.find { it.notifId == AppGraph.BackgroundNotifIds.COMPARE }
        if (running != null) {
            // Task still running → show spinner, wait then restore
            _ui.update { it.copy(scanning = true, scanned = false) }
            viewModelScope.launch {
                // Suspends until the task list holds no COMPARE task; compare() ends its
                // background block by saving to the cache, so restoring afterwards reads that
                // result rather than an older one.
                graph.backgroundTasks.first { tasks -> tasks.none { it.notifId == AppGraph.BackgroundNotifIds.COMPARE } }
                withContext(Dispatchers.IO) { restoreCached() }
            }
        } else {
            viewModelScope.launch(Dispatchers.IO) { restoreCached() }
        }
    }

    private fun restoreCached() {
        // A missing cache, a blank URI or a missing item array leaves the current state untouched;
        // the URIs are assigned only after every field is read, so a partial entry never
        // half-restores.
        val obj  = ResultCache.load(getApplication(), "compare_last") ?: return
        val uriA = obj.optString("uriA").takeIf { it.isNotBlank() } ?: return
        val uriB = obj.optString("uriB").takeIf { it.isNotBlank() } ?: return
        val arr  = obj.optJSONArray("items") ?: return
        // Items keep their saved order, which is the sorted path order produced by runCompare.
        val items = (0 until arr.length()).map { arr.getJSONObject(it).toCompareItem() }
        _uriA = Uri.parse(uriA)
        _uriB = Uri.parse(uriB)
        // Builds a fresh state, so filter, search, sort and density fall back to the defaults of
        // CompareUiState.
        _ui.value = CompareUiState(
            folderNameA = obj.optString("nameA"),
            folderNameB = obj.optString("nameB"),
            scanning      = false,
            scanned     = true,
            items       = items,
            savedAt     = obj.optLong("savedAt"),
            treeUriA    = _uriA,
            treeUriB    = _uriB,
        )
    }

    private fun saveCached() {
        // Nothing is saved unless both folders are set, since a restore needs both URIs.
        val uriA = _uriA?.toString() ?: return
        val uriB = _uriB?.toString() ?: return
        val arr  = JSONArray().also { a -> _ui.value.items.forEach { a.put(it.toJson()) } }
        val obj  = JSONObject().apply {
            put("uriA",  uriA);      put("uriB",  uriB)
            put("nameA", _ui.value.folderNameA)
            put("nameB", _ui.value.folderNameB)
            // Stored as savedAt and restored with the entry list.
            put("savedAt", System.currentTimeMillis())
            put("items",   arr)
        }
        ResultCache.save(getApplication(), "compare_last", obj)
    }

    /**
     * The URI is stored at once, so compare() can use it before the display name arrives.
     */
    fun pickA(uri: Uri) {
        _uriA = uri
        saf.persistPermission(uri)
        viewModelScope.launch {
            val name = withContext(Dispatchers.IO) { saf.displayName(uri) }
            // Clearing items and scanned drops a result that belonged to the previous folder.
            _ui.value = _ui.value.copy(folderNameA = name, treeUriA = uri, scanned = false, items = emptyList())
        }
    }

    /**
     * Same steps as pickA, for folder B.
     */
    fun pickB(uri: Uri) {
        _uriB = uri
        saf.persistPermission(uri)
        viewModelScope.launch {
            val name = withContext(Dispatchers.IO) { saf.displayName(uri) }
            _ui.value = _ui.value.copy(folderNameB = name, treeUriB = uri, scanned = false, items = emptyList())
        }
    }

    fun setFilter(f: CompareFilter) { _ui.value = _ui.value.copy(filter = f) }
    fun setSearch(q: String) { _ui.value = _ui.value.copy(searchQuery = q) }
    fun setSelectedTypes(types: Set<com.garsario.ui.scan.FileType>) { _ui.value = _ui.value.copy(selectedTypes = types) }
    fun setSortMode(m: SortMode) { _ui.value = _ui.value.copy(sortMode = m) }
    fun setDensity(d: Density) { _ui.value = _ui.value.copy(density = d) }

    /**
     * Does nothing unless both folders are picked; items are cleared and scanning is set before
     * the background run, so the screen shows progress at once.
     */
    fun compare() {
        val a = _uriA ?: return
        val b = _uriB ?: return
        _ui.value = _ui.value.copy(scanning = true, scanned = false, items = emptyList())

        graph.runBackground("مقارنة المجلدات", AppGraph.BackgroundNotifIds.COMPARE) {
            val ctx  = AppLocale.wrap(getApplication())
            val name = ctx.getString(R.string.session_compare_title, _ui.value.folderNameA, _ui.value.folderNameB)
            val jobs = getApplication<GarsaRioApp>().jobs
            // A session job is recorded before the walk and closed afterwards with the count of
            // differing entries.
            val id   = jobs.createSessionJob(Operation.COMPARE_SESSION, a.toString(), b.toString(), 0, name, true)

            val items  = withContext(Dispatchers.IO) { runCompare(a, b) }
            // savedAt is reset to 0; only a result restored from the cache carries a save time.
            _ui.value  = _ui.value.copy(scanning = false, scanned = true, items = items, savedAt = 0)

            // Every status other than SAME counts, e.g. 2 ONLY_A, 1 DIFF_SIZE and 5 SAME entries
            // give 3.
            val diffs = items.count { it.status != CompareStatus.SAME }
            jobs.finishSessionJob(id, diffs)
            // Runs last so the cache holds the finished list, which init relies on.
            saveCached()
        }
    }

    /**
     * Deletes an item from folder A or B through SAF and reports
     * whether the delete succeeded to [onDone].
     */
    fun delete(item: CompareItem, fromA: Boolean, onDone: (Boolean) -> Unit) {
        // fromA selects which tree the relative path is resolved against.
        val treeUri = if (fromA) _uriA else _uriB
        if (treeUri == null) { onDone(false); return }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A tree or path that cannot be resolved yields false, and the list is left as it
                // was.
                val tree = DocumentFile.fromTreeUri(getApplication(), treeUri) ?: return@withContext false
                val doc  = navigateTo(tree, item.relativePath) ?: return@withContext false
                // An exception from the provider counts as a failed delete.
                runCatching { doc.delete() }.getOrDefault(false)
            }
            if (ok) {
                // Drop the deleted entry (and, for a folder, everything beneath it);
                // an entry that still exists on the other side keeps only that side.
                val childPrefix = item.relativePath + "/"
                _ui.value = _ui.value.copy(items = _ui.value.items.mapNotNull { e ->
                    when {
                        // Only a directory delete affects descendants; the trailing slash keeps
                        // "music" from matching "music2/x".
                        e.relativePath == item.relativePath ||
                            (item.isDirectory && e.relativePath.startsWith(childPrefix)) -> when {
                            fromA  && e.status == CompareStatus.ONLY_A -> null // fully gone
                            !fromA && e.status == CompareStatus.ONLY_B -> null // fully gone
                            // Example: deleting "a.mp3" from A when it was SAME or DIFF_SIZE turns
                            // it into ONLY_B with sizeA 0.
                            fromA  -> e.copy(status = CompareStatus.ONLY_B, sizeA = 0L) // still in B
                            else   -> e.copy(status = CompareStatus.ONLY_A, sizeB = 0L) // still in A
                        }
                        else -> e
                    }
                })
            }
            // Called on failure too, and on success only after the list update.
            onDone(ok)
        }
    }

    /**
     * Queues a job for one item through the standard job queue.
     * Returns the enqueued Job id, or null if the item couldn't be resolved.
     */
    suspend fun startOperation(op: Operation, item: CompareItem, useA: Boolean): Long? =
        withContext(Dispatchers.IO) {
            // Any step that cannot be resolved returns null, and so does a folder, since only
            // files become job inputs.
            val treeUri = (if (useA) _uriA else _uriB) ?: return@withContext null
            val tree = DocumentFile.fromTreeUri(getApplication(), treeUri) ?: return@withContext null
            val doc  = navigateTo(tree, item.relativePath) ?: return@withContext null
            if (!doc.isFile) return@withContext null
            val ref = MediaRef(
                uri          = doc.uri.toString(),
                name         = doc.name ?: item.name,
                size         = doc.length(),
                lastModified = doc.lastModified(),
                relativePath = item.relativePath.substringBeforeLast('/', ""),
                mime         = doc.type ?: "audio/mpeg"
            )
            val jobs = getApplication<GarsaRioApp>().jobs
            // Returns the id from createAndEnqueue for this one-file list.
            jobs.createAndEnqueue(op, JobParams(), treeUri, listOf(ref))
        }

    /** Runs [op] on the item's file (in A unless it is only in B) and returns the job's id. */
    suspend fun runFileOp(op: Operation, item: CompareItem): Long? =
        startOperation(op, item, useA = item.status != CompareStatus.ONLY_B)

    /**
     * Copies each item found on one side only into the other side (same relative path), then
     * compares again.
     */
    fun sync() {
        // Needs both folders; syncing is a separate flag from scanning.
        val a = _uriA ?: return
        val b = _uriB ?: return
        _ui.update { it.copy(syncing = true) }
        viewModelScope.launch {
            val items = withContext(Dispatchers.IO) {
                val ctx = getApplication<Application>()
                // Copying runs only when both roots resolve; otherwise the list is simply compared
                // again.
                val roots = listOfNotNull(DocumentFile.fromTreeUri(ctx, a), DocumentFile.fromTreeUri(ctx, b))
                // Only one-sided entries are copied; SAME and DIFF_SIZE entries are left alone, so
                // files that differ in size are not overwritten.
                if (roots.size == 2) _ui.value.items.filter { it.status == CompareStatus.ONLY_A || it.status == CompareStatus.ONLY_B }.forEach { item ->
                    val (from, to) = if (item.status == CompareStatus.ONLY_A) roots[0] to roots[1] else roots[1] to roots[0]
                    // A directory only has to exist on the other side; its files are separate
                    // entries and are copied on their own.
                    if (item.isDirectory) { makeDirs(to, item.relativePath); return@forEach }
                    val src = navigateTo(from, item.relativePath) ?: return@forEach
                    // Missing parent folders are created here, so a file can be copied whether or
                    // not its directory entry was handled first.
                    val dir = makeDirs(to, item.relativePath.substringBeforeLast('/', "")) ?: return@forEach
                    val target = dir.createFile(src.type ?: "application/octet-stream", item.name) ?: return@forEach
                    // copied is true only when both streams opened and copyTo finished; a null
                    // stream or an exception leaves it false.
                    val copied = runCatching {
                        ctx.contentResolver.openInputStream(src.uri)?.use { input ->
                            ctx.contentResolver.openOutputStream(target.uri)?.use { input.copyTo(it) }
                        }
                    }.getOrNull() != null
                    // Removes the empty or partial target so no broken file remains.
                    if (!copied) target.delete()
                }
                // Comparing the disks again, rather than patching the list, keeps entries whose
                // copy failed shown as one-sided.
                runCompare(a, b)
            }
            _ui.update { it.copy(syncing = false, items = items) }
            saveCached()
        }
    }

    /** The folder at [relativePath] under [root], made where missing; the root for "". */
    private fun makeDirs(root: DocumentFile, relativePath: String): DocumentFile? {
        // Empty segments are dropped, so "" or a leading slash yields the root; an existing child
        // of that name is reused, otherwise a directory is created, and a failed create returns
        // null.
        var cur = root
        relativePath.split('/').filter { it.isNotEmpty() }.forEach { part ->
            cur = cur.findFile(part) ?: cur.createDirectory(part) ?: return null
        }
        return cur
    }

    /**
     * Computed on each read from the current state, so callers get the view matching ui at that
     * moment.
     */
    val filteredItems: List<CompareItem>
        get() {
            val ui = _ui.value
            val f = ui.filter
            // All three conditions must hold: the status filter, a case-insensitive match of the
            // trimmed query anywhere in the path, and membership in selectedTypes; a blank query
            // or an empty type set matches everything.
            return ui.items.filter { item ->
                when (f) {
                    CompareFilter.ALL      -> true
                    CompareFilter.ONLY_A   -> item.status == CompareStatus.ONLY_A
                    CompareFilter.ONLY_B   -> item.status == CompareStatus.ONLY_B
                    CompareFilter.DIFF     -> item.status == CompareStatus.DIFF_SIZE
                    CompareFilter.SAME     -> item.status != CompareStatus.SAME
                } && (ui.searchQuery.isBlank() || item.relativePath.contains(ui.searchQuery.trim(), ignoreCase = true)) &&
                    (ui.selectedTypes.isEmpty() || item.mediaType in ui.selectedTypes)
            }.let { list ->
                when (ui.sortMode) {
                    SortMode.NAME   -> list.sortedBy { it.relativePath.lowercase() }
                    // Uses the larger of the two sizes, so an entry present only in B sorts by its
                    // B size.
                    SortMode.SIZE   -> list.sortedByDescending { maxOf(it.sizeA, it.sizeB) }
                    // Status order follows the enum's declaration order, with the lowercase path
                    // breaking ties.
                    SortMode.STATUS -> list.sortedWith(compareBy({ it.status.ordinal }, { it.relativePath.lowercase() }))
                }
            }
        }

    // ── Core diff logic ────────────────────────────────────────────────────────

    private fun runCompare(uriA: Uri, uriB: Uri): List<CompareItem> {
        val ctx  = getApplication<Application>()
        val rootA = DocumentFile.fromTreeUri(ctx, uriA)
        val rootB = DocumentFile.fromTreeUri(ctx, uriB)

        val mapA  = LinkedHashMap<String, Long>()
        val mapB  = LinkedHashMap<String, Long>()
        val isDirA = LinkedHashMap<String, Boolean>()
        val isDirB = LinkedHashMap<String, Boolean>()

        // A tree that cannot be opened contributes nothing, so every entry of the other tree
        // becomes one-sided.
        rootA?.let { walkInto(it, "", mapA, isDirA) }
        rootB?.let { walkInto(it, "", mapB, isDirB) }

        // The sorted set merges paths found in both trees and orders them, which puts a folder
        // before its contents, e.g. "music" before "music/a.mp3".
        val allPaths = (mapA.keys + mapB.keys).toSortedSet()
        return allPaths.map { path ->
            val inA   = mapA.containsKey(path)
            val inB   = mapB.containsKey(path)
            val sizeA = mapA[path] ?: 0L
            val sizeB = mapB[path] ?: 0L
            // When a path exists in both trees, A's kind wins.
            val isDir = isDirA[path] ?: isDirB[path] ?: false
            // Example: "x.mp3" of 100 bytes in A and 120 in B gives DIFF_SIZE; folders are stored
            // with size 0, so a folder present in both trees always compares SAME.
            val status = when {
                inA && !inB  -> CompareStatus.ONLY_A
                !inA && inB  -> CompareStatus.ONLY_B
                sizeA == sizeB -> CompareStatus.SAME
                else          -> CompareStatus.DIFF_SIZE
            }
            // The display name is the last path segment.
            CompareItem(path, path.substringAfterLast('/'), isDir, status, sizeA, sizeB)
        }
    }

    private fun walkInto(
        dir:    DocumentFile,
        prefix: String,
        map:    LinkedHashMap<String, Long>,
        isDir:  LinkedHashMap<String, Boolean>
    ) {
        // Children are visited in name order and depth-first, each folder recorded before its
        // contents; children without a name are skipped.
        dir.listFiles().sortedBy { it.name ?: "" }.forEach { child ->
            val name = child.name ?: return@forEach
            // Example: prefix "music" and child "a.mp3" give "music/a.mp3".
            val rel  = if (prefix.isEmpty()) name else "$prefix/$name"
            if (child.isDirectory) {
                // Folders get size 0 in the size map.
                map[rel] = 0L; isDir[rel] = true
                walkInto(child, rel, map, isDir)
            } else {
                map[rel] = child.length(); isDir[rel] = false
            }
        }
    }

    /**
     * Follows the path one segment at a time with findFile and returns null at the first missing
     * segment.
     */
    private fun navigateTo(root: DocumentFile, relativePath: String): DocumentFile? {
        var cur = root
        relativePath.split('/').forEach { part ->
            cur = cur.findFile(part) ?: return null
        }
        return cur
    }

    // ── Cache serialisation ────────────────────────────────────────────────────

    private fun CompareItem.toJson(): JSONObject = JSONObject().apply {
        // Keys must match those read by toCompareItem.
        put("path",   relativePath); put("name", name)
        put("isDir",  isDirectory);  put("status", status.name)
        put("sizeA",  sizeA);        put("sizeB",  sizeB)
    }

    /**
     * A missing isDir or size reads as false or 0, and a missing status as SAME; a missing path or
     * name makes getString throw.
     */
    private fun JSONObject.toCompareItem(): CompareItem = CompareItem(
        relativePath = getString("path"),
        name         = getString("name"),
        isDirectory  = optBoolean("isDir"),
        status       = CompareStatus.valueOf(optString("status", "SAME")),
        sizeA        = optLong("sizeA"),
        sizeB        = optLong("sizeB")
    )
}
