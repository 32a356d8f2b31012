/*
 * Holds the state of the operation screen: the picked root folder, its scanned files and which are
 * deselected, the job parameters, extra folders, and two review dialogs for rename and series.
 * onFolderPicked fills the UI state first. The user then edits parameters and selection. Each
 * start method checks for a folder, a selection and an active duplicate before it creates jobs
 * through appCtx.jobs. Rename and series may stop at a review state shown by the UI, and the
 * matching confirm method later creates the job. Extra folders are cleared when a new root is
 * picked and get the same operation after the main job.
 */
package com.garsario.ui.operation

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.GarsaRioApp
import com.garsario.core.ai.AiProvider
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation
import com.garsario.core.naming.ArabicEpisode
import com.garsario.data.saf.MediaRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class OperationViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * An unchecked cast, so it throws ClassCastException if the application object is not a
     * GarsaRioApp.
     */
    internal val appCtx = app as GarsaRioApp
    internal val graph = appCtx.graph

    /**
     * name is the display name that graph.saf.folderName resolves on the IO dispatcher.
     */
    data class ExtraFolder(val uri: Uri, val name: String)

    private val _extraFolders = MutableStateFlow<List<ExtraFolder>>(emptyList())
    val extraFolders: StateFlow<List<ExtraFolder>> = _extraFolders.asStateFlow()

    fun addExtraFolder(uri: Uri, @Suppress("UNUSED_PARAMETER") isAudio: Boolean) {
        /**
         * The root folder and any folder already in the list are ignored, compared by Uri.
         */
        if (uri == treeUri || _extraFolders.value.any { it.uri == uri }) return
        graph.saf.persistPermission(uri)
        viewModelScope.launch {
            graph.settings.addRecentFolder(uri.toString())
            val name = withContext(Dispatchers.IO) { graph.saf.folderName(uri) }
            // The folder is appended only after its name resolves, so the list follows completion
            // order, not call order.
            _extraFolders.value = _extraFolders.value + ExtraFolder(uri, name)
        }
    }

    /**
     * Only drops the entry from the list; the recent-folder and permission calls made when it was
     * added are not undone here.
     */
    fun removeExtraFolder(uri: Uri) {
        _extraFolders.value = _extraFolders.value.filterNot { it.uri == uri }
    }

    /**
     * Created carries only the id of the main job. Duplicate means an active job of the same
     * operation exists on the root. None covers a missing folder, an empty selection, a job that
     * was not created, or a review being shown instead.
     */
    sealed interface StartOutcome {
        data class Created(val jobId: Long) : StartOutcome
        data object Duplicate : StartOutcome
        data object None : StartOutcome
    }

    private val _ui = MutableStateFlow(OperationUiState())
    val ui: StateFlow<OperationUiState> = _ui

    private val _renameReview = MutableStateFlow<RenameReview>(RenameReview.Hidden)
    val renameReview: StateFlow<RenameReview> = _renameReview

    /**
     * Unknown keys are ignored so that extra fields in pasted JSON don't make parsing fail.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

    /**
     * Stays null until onFolderPicked, and every start or confirm path returns None or null while
     * it is null.
     */
    private var treeUri: Uri? = null
    /**
     * Cancelled on each new pick, so a slower scan of an earlier folder cannot overwrite the newer
     * folder's results.
     */
    private var scanJob: Job? = null
    val hasFolder: Boolean get() = treeUri != null

    /**
     * The settings flow stays collected for 5 seconds after the last subscriber leaves, and it
     * reads as empty until its first emission.
     */
    val recentFolders: StateFlow<List<String>> = graph.settings.recentFolders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val presets: StateFlow<Map<String, String>> = graph.settings.presets
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Blank names are rejected and the name is trimmed; the current params are stored as their
     * JSON form.
     */
    fun savePreset(name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            graph.settings.savePreset(name.trim(), _ui.value.params.toJson())
        }
    }

    /**
     * Replaces the whole params object and leaves the file list and selection as they are.
     */
    fun loadPreset(json: String) {
        _ui.value = _ui.value.copy(params = JobParams.fromJson(json))
    }

    fun onFolderPicked(uri: Uri, isAudio: Boolean, operation: Operation? = null) {
        treeUri = uri
        _extraFolders.value = emptyList()
        graph.saf.persistPermission(uri)
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            // Old audio infos are cleared at once so they are never shown against the new folder's
            // files.
            _ui.value = _ui.value.copy(infos = emptyList(), loading = true)
            graph.settings.addRecentFolder(uri.toString())

            // Returns the folder's display name, all matching files, and a count of other files.
            val (name, all, other) = withContext(Dispatchers.IO) { graph.saf.scanFolder(uri, isAudio) }

            // MP3 conversion skips files that are already MP3; they count as "other".
            val files = if (operation == Operation.AUDIO_CONVERT_MP3) {
                // The extension defaults to an empty string, so a file with no dot is kept;
                // "Track.MP3" lowercases to "mp3" and is dropped. For example, 10 files with 3
                // MP3s and other=2 give 7 files and otherCount=5.
                all.filter { file ->
                    val ext = file.name.substringAfterLast('.', "").lowercase()
                    ext != "mp3"
                }
            } else all

            // Selection is reset and files are shown before any metadata is read; loadingInfos is
            // true only when the audio read below will run.
            _ui.value = _ui.value.copy(
                folderName = name,
                files = files,
                otherCount = other + (all.size - files.size),
                loadingInfos = isAudio && files.isNotEmpty(),
                loading = false,
                deselectedUris = emptySet(),
            )

            // For non-audio scans or empty results, the scan ends here with loadingInfos already
            // false.
            if (!isAudio || files.isEmpty()) return@launch
            val infos = withContext(Dispatchers.IO) { graph.saf.readAudioInfos(files) }
            _ui.value = _ui.value.copy(infos = infos, loadingInfos = false)
        }
    }

    fun updateParams(transform: (JobParams) -> JobParams) {
        _ui.value = _ui.value.copy(params = transform(_ui.value.params))
    }

    /**
     * Selection is kept as a set of deselected URIs, so every newly scanned file starts selected.
     */
    fun toggleFile(uri: String) {
        val d = _ui.value.deselectedUris
        _ui.value = _ui.value.copy(deselectedUris = if (uri in d) d - uri else d + uri)
    }

    /** Select/deselect every file of the folder. */
    fun setAllFilesSelected(selected: Boolean) {
        _ui.value = _ui.value.copy(
            deselectedUris = if (selected) emptySet() else _ui.value.files.map { it.uri }.toSet()
        )
    }

    /** Files that the next start will actually process (not deselected). */
    fun selectedFiles(): List<MediaRef> =
        _ui.value.files.filterNot { it.uri in _ui.value.deselectedUris }

    /** Starts the operation on the currently selected files. Suspends to check duplicates. */
    suspend fun start(op: Operation): StartOutcome {
        // The order is folder, then non-empty selection, then duplicate check. After a Duplicate
        // result the UI can call confirmStart directly, which skips the check.
        val tree = treeUri ?: return StartOutcome.None
        val selected = selectedFiles()
        if (selected.isEmpty()) return StartOutcome.None
        if (appCtx.jobs.hasActiveDuplicate(op, tree)) return StartOutcome.Duplicate
        val id = confirmStart(op)
        return if (id != null) StartOutcome.Created(id) else StartOutcome.None
    }

    /** Creates and enqueues the job for the selected files, then the extra folders. */
    suspend fun confirmStart(op: Operation): Long? {
        val tree = treeUri ?: return null
        val s = appCtx.jobs
        // Only the main job's id is returned; jobs for extra folders are not reported.
        val firstId = s.createAndEnqueue(op, _ui.value.params, tree, selectedFiles())
        // Extra folders are enqueued after the main job, with the same params.
        enqueueExtraFolders(op, _ui.value.params)
        return firstId
    }

    /** Batch mode: one job per folder. */
    suspend fun startBatch(): StartOutcome {
        // Unlike start, no file selection is required, because the batch is created from the
        // folder Uri alone.
        val tree = treeUri ?: return StartOutcome.None
        if (appCtx.jobs.hasActiveDuplicate(Operation.AUDIO_BATCH_SPBT, tree)) {
            return StartOutcome.Duplicate
        }
        val jobId = confirmBatch()
        return if (jobId != null) StartOutcome.Created(jobId) else StartOutcome.None
    }

    /** Called after user confirms batch duplicate warning. */
    suspend fun confirmBatch(): Long? {
        val tree = treeUri
        // With no root the main id is null, but extra folders are still batched below.
        val mainId = if (tree != null) appCtx.jobs.createBatchSpBt(tree) else null
        // Also batch every extra folder; a failure there is ignored.
        _extraFolders.value.forEach { ef ->
            runCatching { appCtx.jobs.createBatchSpBt(ef.uri) }
        }
        return mainId
    }

    /** Runs the same operation on each extra folder; renaming is not applied there. */
    private suspend fun enqueueExtraFolders(op: Operation, params: JobParams) {
        if (op == Operation.AUDIO_RENAME) return
        val extras = _extraFolders.value
        if (extras.isEmpty()) return
        // enqueueExtras is given this view model and runs on the IO dispatcher.
        withContext(Dispatchers.IO) { enqueueExtras(extras, this@OperationViewModel, op, params) }
    }

    // ── Rename mode ─────────────────────────────────────────────────────────

    /**
     * Starts renaming. Files whose episode number can't be extracted go to a
     * review: an AI-suggested pattern if a provider and key are set, otherwise
     * a prompt for manual input.
     */
    suspend fun startRename(): StartOutcome {
        val tree = treeUri ?: return StartOutcome.None
        if (selectedFiles().isEmpty()) return StartOutcome.None
        if (appCtx.jobs.hasActiveDuplicate(Operation.AUDIO_RENAME, tree)) return StartOutcome.Duplicate

        // missedFiles runs on the Default dispatcher.
        val missed = withContext(Dispatchers.Default) {
            missedFiles(this@OperationViewModel)
        }
        // When every name parsed, the job is created at once with no review.
        if (missed.isEmpty()) {
            val id = confirmStart(Operation.AUDIO_RENAME)
            return if (id != null) StartOutcome.Created(id) else StartOutcome.None
        }

        val missedNames = missed.map { it.name }
        // Reads the current settings once with first() rather than observing them.
        val provider = AiProvider.from(graph.settings.aiProvider.first())
        val apiKey = graph.settings.apiKey.first()
        // The LOCAL provider or a blank key skips the AI call and asks for manual input instead.
        if (provider == AiProvider.LOCAL || apiKey.isBlank()) {
            _renameReview.value = RenameReview.NeedManualInput(buildManualPrompt(missedNames), missedNames)
            return StartOutcome.None
        }

        // LoadingAi is set before the network call so the UI can show progress. Both a failed call
        // and an invalid regex fall back to manual input.
        _renameReview.value = RenameReview.LoadingAi(missedNames)
        val regex = graph.ai.suggestRegex(provider, apiKey, missedNames).getOrNull()
            ?.let { runCatching { Regex(it) }.getOrNull() }
        _renameReview.value = if (regex != null) {
            RenameReview.ShowPreview(buildProposalsFromPattern(missedNames, regex), missedNames)
        } else {
            RenameReview.NeedManualInput(buildManualPrompt(missedNames), missedNames)
        }
        // Returns None even after a review is shown; the job is created later by
        // confirmRenameReview.
        return StartOutcome.None
    }

    fun parseManualJson(json: String, missedNames: List<String>) {
        // Acts only while manual input is being shown; any other state ignores the call.
        val current = _renameReview.value as? RenameReview.NeedManualInput ?: return
        // Malformed JSON throws inside runCatching and a null result is treated the same, so both
        // keep the state and attach an error message.
        val proposals = runCatching { doParseJson(json.trim(), missedNames) }.getOrNull()
        _renameReview.value = if (proposals != null) {
            RenameReview.ShowPreview(proposals, missedNames)
        } else {
            current.copy(error = "تعذّر تحليل JSON — تأكد من الصيغة")
        }
    }

    /**
     * Matches by oldName, so every proposal with that name gets the same approved value.
     */
    fun toggleProposal(oldName: String, approved: Boolean) {
        val state = _renameReview.value as? RenameReview.ShowPreview ?: return
        _renameReview.value = state.copy(
            proposals = state.proposals.map { if (it.oldName == oldName) it.copy(approved = approved) else it }
        )
    }

    /** Creates the rename job with the approved names after the user confirms the preview. */
    suspend fun confirmRenameReview(): Long? {
        val state = _renameReview.value as? RenameReview.ShowPreview ?: return null
        val tree = treeUri ?: return null
        // Only approved proposals with a non-blank new name go into forcedRenameMap.
        val approvedMap = state.proposals
            .filter { it.approved && it.newName.isNotBlank() }
            .associate { it.oldName to it.newName }
        val params = _ui.value.params.copy(forcedRenameMap = approvedMap)
        // Uses the selection as it is at confirm time, so changes made during the review apply. If
        // this throws, the review stays visible.
        val id = appCtx.jobs.createAndEnqueue(Operation.AUDIO_RENAME, params, tree, selectedFiles())
        _renameReview.value = RenameReview.Hidden
        return id
    }

    fun dismissReview() {
        _renameReview.value = RenameReview.Hidden
    }

    // ── Series mode ─────────────────────────────────────────────────────────

    private val _seriesReview = MutableStateFlow<SeriesReview>(SeriesReview.Hidden)
    val seriesReview: StateFlow<SeriesReview> = _seriesReview

    /**
     * Groups the selected root files into series, then shows a preview for the
     * user to confirm.
     */
    suspend fun startSeries(): StartOutcome {
        val tree = treeUri ?: return StartOutcome.None
        // Only files with a blank relativePath, meaning files at the folder root, are grouped.
        val rootFiles = selectedFiles().filter { it.relativePath.isBlank() }
        if (rootFiles.isEmpty()) return StartOutcome.None
        if (appCtx.jobs.hasActiveDuplicate(Operation.AUDIO_SERIES, tree)) return StartOutcome.Duplicate

        // Fetch existing folder names for overlap detection
        val existingFolders = withContext(Dispatchers.IO) {
            graph.saf.findExistingFolderNames(tree)
        }

        // groupSeries runs on the Default dispatcher with the existing folder names and returns
        // the groups and the ungrouped files.
        val (groups, ungrouped) = withContext(Dispatchers.Default) {
            groupSeries(rootFiles, existingFolders)
        }
        _seriesReview.value = SeriesReview.ShowPreview(groups, ungrouped)
        return StartOutcome.None
    }

    /** Creates the series job after the user confirms the preview. */
    suspend fun confirmSeriesReview(): Long? {
        if (_seriesReview.value !is SeriesReview.ShowPreview) return null
        // The job gets all selected files through confirmStart, not only the root files that were
        // grouped.
        val outcome = confirmStart(Operation.AUDIO_SERIES)
        _seriesReview.value = SeriesReview.Hidden
        return outcome
    }

    fun dismissSeriesReview() {
        _seriesReview.value = SeriesReview.Hidden
    }
    /**
     * Lists each missed name on its own "- " line and asks for JSON with either a "pattern" key or
     * a "renames" array, the two shapes doParseJson accepts.
     */
    private fun buildManualPrompt(missedNames: List<String>): String {
        val list = missedNames.joinToString("\n") { "- $it" }
        return """أنت خبير تسمية ملفات صوتية عربية.

هذه أسماء ملفات لم يتمكن التطبيق من استخراج رقم الحلقة منها آليًا:
$list

المطلوب: أعد JSON فقط بإحدى الصيغتين:
1) {"pattern": "REGEX"} — إذا كان هناك نمط موحَّد (REGEX يلتقط الرقم في مجموعة واحدة مثل (\d+)).
2) {"renames": [{"file": "الاسم.mp3", "number": 5}, ...]} — إذا لم يوجد نمط موحَّد.
لا تضف أي شرح خارج JSON."""
    }

    // ── Private helpers ─────────────────────────────────────────────────────────

    private fun buildProposalsFromPattern(missedNames: List<String>, regex: Regex): List<RenameProposal> =
        missedNames.map { name ->
            val (num, base) = ArabicEpisode.extractWithPattern(name, regex)
            // A name the pattern cannot number gets an empty new name and starts unapproved, so it
            // is left out at confirm.
            if (num != null) {
                // A name with no dot gets an empty extension.
                val ext = name.substringAfterLast('.', "")
                RenameProposal(name, ArabicEpisode.buildName(num, base, ext))
            } else {
                RenameProposal(name, "", approved = false)
            }
        }

    /** Accepts either {"pattern": ...} or {"renames": [{"file", "number"}]}; null if neither fits. */
    private fun doParseJson(json: String, missedNames: List<String>): List<RenameProposal>? {
        // Any JSON that is not an object gives null.
        val obj = jsonParser.parseToJsonElement(json) as? JsonObject ?: return null

        // "pattern" takes precedence. An invalid regex returns null and does not fall back to
        // "renames".
        val patternStr = (obj["pattern"] as? JsonPrimitive)?.content
        if (patternStr != null) {
            val regex = runCatching { Regex(patternStr) }.getOrNull() ?: return null
            return buildProposalsFromPattern(missedNames, regex)
        }

        val renames = obj["renames"] as? JsonArray ?: return null
        // Entries with no file or with a non-integer number are skipped, and a repeated file keeps
        // its last number. Both 5 and "5" parse to 5.
        val numMap = buildMap<String, Int> {
            for (item in renames) {
                val entry = item as? JsonObject ?: continue
                val file = (entry["file"] as? JsonPrimitive)?.content ?: continue
                val num = (entry["number"] as? JsonPrimitive)?.content?.toIntOrNull() ?: continue
                put(file, num)
            }
        }
        // Missed names absent from the map become empty, unapproved proposals.
        return missedNames.map { name ->
            val num = numMap[name]
            if (num != null) {
                RenameProposal(name, ArabicEpisode.applyNumberToName(name, num))
            } else {
                RenameProposal(name, "", approved = false)
            }
        }
    }
}
