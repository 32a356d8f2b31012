/*
 * Drives the download history screen: it turns the history store, settings and background work
 * into StateFlows, and user actions launch coroutines that write private MutableStateFlows read
 * through public read-only views. Two init collectors run for the ViewModel's lifetime. One
 * watches the 'library_scan' unique work to set the scanning flag and a result message. The other
 * rebuilds the flat library tree each time the history list changes. Missing-item checks are kept
 * per folder, and videos queued from a check stay marked across re-checks. A tree file operation
 * needs a covering folder grant; without one, the operation waits in pendingTreeOp, the picker is
 * requested through a counter flow, and onTreeFolderPicked resumes it.
 */
package com.garsario.ui.youtube

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garsario.AppGraph
import com.garsario.GarsaRioApp
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.ItemType
import com.garsario.core.model.Operation
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.UserAdRequest
import com.garsario.core.model.YtSearchItem
import com.garsario.core.naming.ArabicEpisode
import com.garsario.core.storage.StorageAccess
import com.garsario.data.history.LinkUpdate
import com.garsario.data.history.SmartLinkResolver
import com.garsario.data.repo.MissingItem
import com.garsario.data.repo.PlaylistMatcher
import com.garsario.data.repo.checkPlaylistMissing
import com.garsario.work.AutoScanWorker
import com.garsario.work.LibraryScanWorker
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Backs the download history screen: library scanning, SmartDownload linking,
 * missing-item checks, group numbering, community sharing and the library tree.
 */
class DownloadHistoryViewModel(app: Application) : AndroidViewModel(app) {

  /**
   * Data for the open share dialog; isPlaylist decides in submitCommunityShare whether the link
   * may also be sent as a fullscreen video URL.
   */
  data class CommunityShareData(
    val title: String,
    val linkUrl: String,
    val body: String = "",
    val isPlaylist: Boolean = false,
  )

  /**
   * scanning starts true, so the tree shows as loading until the first history emission replaces
   * nodes. nodes is a flat list with all directories first, then files.
   */
  data class LibraryTreeUiState(
    val rootName: String = "",
    val scanning: Boolean = true,
    val nodes: List<LibraryTreeNode> = emptyList(),
  )

  /**
   * Per-folder result of a missing-items check. queuedVideoIds records what was sent to download
   * from this sheet and is carried over when a re-check replaces the rest.
   */
  data class MissingCheckState(
    val checking: Boolean = false,
    val totalPlaylist: Int = 0,
    val missingItems: List<MissingItem> = emptyList(),
    val allMatches: List<PlaylistMatcher.TrackMatch> = emptyList(),
    val queuedVideoIds: Set<String> = emptySet(),
    val error: String? = null,
    val fetchedAtMs: Long = 0L,
  )

  /**
   * Totals for one tree folder, built by showTreeFolderDetails from the current tree nodes and
   * history entries.
   */
  data class TreeFolderDetails(
    val relativePath: String,
    val fileCount: Int,
    val totalBytes: Long,
    val libraryEntryCount: Int,
  )

  /**
   * durationSeconds comes from parseDurationStr and is 0 when the text can't be parsed;
   * searchForRelink sorts on it.
   */
  data class VideoCandidate(
    val videoId: String,
    val title: String,
    val durationStr: String,
    val durationSeconds: Long,
    val thumbnailUrl: String,
  )

  /**
   * Holds at most one tree operation waiting for a folder grant. A second request before the
   * picker returns overwrites the first.
   */
  private var pendingTreeOp: Pair<Operation, LibraryTreeNode>? = null
  /**
   * The cast requires the Application to be GarsaRioApp; any other type throws ClassCastException
   * when the ViewModel is created.
   */
  internal val graph = (app as GarsaRioApp).graph
  internal val historyStore = graph.downloadHistory
  /**
   * Used both for automatic linking of one entry and for building relink search queries.
   */
  internal val resolver = SmartLinkResolver(graph.youtubeRepo)

  private val workManager = WorkManager.getInstance(app)

  // ── History list ──────────────────────────────────────────────────────
  val entries: StateFlow<List<HistoryEntry>> =
    historyStore.observeAll()
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

  // ── Scanning state ────────────────────────────────────────────────────
  internal val _scanning = MutableStateFlow(false)
  /**
   * Exposes the mutable flow under a read-only type. Only the WorkManager observer below writes
   * it.
   */
  val scanning: StateFlow<Boolean>
    get() = _scanning

  /**
   * Shared by almost every action, so the latest writer's message wins; clearStatus resets it to
   * null.
   */
  internal val _statusMessage = MutableStateFlow<String?>(null)
  val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

  // All library scan workers share the 'library_scan' unique work name,
  // so one observer tracks them all.
  init {
    // The flow emits the full list of WorkInfos under the unique name on every change, so scanning
    // is recomputed from scratch each time.
    viewModelScope.launch {
      workManager.getWorkInfosForUniqueWorkFlow("library_scan").collect { infos ->
        val running = infos.any { it.state == WorkInfo.State.RUNNING }
        _scanning.value = running
        if (!running) {
          // When nothing is running, the info with the highest runAttemptCount decides the
          // message. With [SUCCEEDED attempt 1, FAILED attempt 2], the failure message is shown.
          // An empty list leaves the message unchanged.
          val latest = infos.maxByOrNull { it.runAttemptCount }
          when (latest?.state) {
            WorkInfo.State.SUCCEEDED -> {
              val skipped = latest.outputData.getInt("skipped", 0)
              val added = latest.outputData.getInt(LibraryScanWorker.KEY_COUNT, 0)
              // Branch order matters: added 3 and skipped 5 takes the first branch, added 0 and
              // skipped 0 takes the last.
              _statusMessage.value = when {
                added > 0 && skipped > 0 -> "✓ تمت إضافة $added جديد، $skipped موجود مسبقاً"
                added > 0 -> "✓ تم اكتشاف $added ملف جديد"
                added == 0 && skipped > 0 -> "المكتبة محدّثة — $skipped ملف مكتشف من قبل"
                else -> "لم يُعثر على ملفات جديدة في مجلدات المكتبة"
              }
            }
            // Any other final state, such as CANCELLED or ENQUEUED, leaves the previous message in
            // place.
            WorkInfo.State.FAILED -> _statusMessage.value = "خطأ أثناء مسح المكتبة"
            else -> {}
          }
        }
      }
    }
  }

  // ── Extra scan folders ────────────────────────────────────────────────
  val extraScanFolders: StateFlow<Set<String>> =
    graph.settings.extraScanFolders
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

  // ── Link-now state ────────────────────────────────────────────────────
  private val _linkingPaths = MutableStateFlow<Set<String>>(emptySet())
  /**
   * Local paths with a link-now in progress; linkEntryNow ignores a second tap on the same path.
   */
  val linkingPaths: StateFlow<Set<String>> = _linkingPaths.asStateFlow()

  /** Per-folder linking in-progress state (keyed by subFolder name). */
  internal val _linkingFolders = MutableStateFlow<Set<String>>(emptySet())
  /**
   * A folder is added before its background job starts and removed in a finally block, so a
   * failing job doesn't leave it stuck.
   */
  val linkingFolders: StateFlow<Set<String>> = _linkingFolders.asStateFlow()

  /** An entry whose auto-link found no match — prompt manual picking. */
  private val _autoLinkFallback = MutableStateFlow<HistoryEntry?>(null)
  /**
   * Set only when automatic resolution yields no candidate; the UI clears it with
   * consumeAutoLinkFallback after opening the picker.
   */
  val autoLinkFallback: StateFlow<HistoryEntry?> = _autoLinkFallback.asStateFlow()

  /** Candidates returned for the currently open relink picker. */
  internal val _relinkResults = MutableStateFlow<List<VideoCandidate>>(emptyList())
  /**
   * Emptied at the start of every search and by clearRelinkResults, so stale candidates never mix
   * with new ones.
   */
  val relinkResults: StateFlow<List<VideoCandidate>> = _relinkResults.asStateFlow()

  private val _searchingRelink = MutableStateFlow(false)
  /**
   * True only while searchForRelink is collecting results.
   */
  val searchingRelink: StateFlow<Boolean> = _searchingRelink.asStateFlow()

  // ── Renumbering status ───────────────────────────────────────────────
  private val _numberingStatus = MutableStateFlow<Map<String, String>>(emptyMap())
  /**
   * Keyed by subFolder. applyGroupNumbering sets an entry when it starts and replaces it with a
   * summary when it finishes.
   */
  val numberingStatus: StateFlow<Map<String, String>> = _numberingStatus.asStateFlow()

  // ── Missing items check state ────────────────────────────────────────
  // Map of subFolder → MissingCheckState
  private val _missingChecks = MutableStateFlow<Map<String, MissingCheckState>>(emptyMap())
  /**
   * Keyed by folder name; an absent key means no check has been started or it was cleared.
   */
  val missingChecks: StateFlow<Map<String, MissingCheckState>> = _missingChecks.asStateFlow()

  private val _missingItemsSheetFolder = MutableStateFlow<String?>(null)
  /**
   * A non-null folder name means the missing-items sheet is open for that folder.
   */
  val missingItemsSheetFolder: StateFlow<String?> = _missingItemsSheetFolder.asStateFlow()

  // ── Folder playlist URL map ──────────────────────────────────────────
  val folderPlaylistUrls: StateFlow<Map<String, String>> =
    graph.settings.allFolderPlaylistUrls
      .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

  // ── Community ad share ───────────────────────────────────────────────
  private val _communityShare = MutableStateFlow<CommunityShareData?>(null)
  /**
   * Non-null while the share dialog is open.
   */
  val communityShare: StateFlow<CommunityShareData?> = _communityShare.asStateFlow()

  private val _communityShareState = MutableStateFlow("idle")
  /**
   * Holds "idle", "loading", "success" or "error:" plus the message. "loading" blocks a second
   * submission.
   */
  val communityShareState: StateFlow<String> = _communityShareState.asStateFlow()

  // ── Library tree ─────────────────────────────────────────────────────
  internal val _libraryTree = MutableStateFlow(LibraryTreeUiState())
  /**
   * Rebuilt from entries by the second init block; the tree reflects history records, not a live
   * directory listing.
   */
  val libraryTree: StateFlow<LibraryTreeUiState> = _libraryTree.asStateFlow()

  private val _treeCollapsedPaths = MutableStateFlow<Set<String>>(emptySet())
  /**
   * Relative directory paths the user collapsed. Toggling only changes this set and never the
   * nodes.
   */
  val treeCollapsedPaths: StateFlow<Set<String>> = _treeCollapsedPaths.asStateFlow()

  private val _treeFolderDetails = MutableStateFlow<TreeFolderDetails?>(null)
  /**
   * Non-null while the folder details dialog is shown.
   */
  val treeFolderDetails: StateFlow<TreeFolderDetails?> = _treeFolderDetails.asStateFlow()

  private val _requestTreeFolderPick = MutableStateFlow(0L)
  /**
   * Bumped, never reset. A StateFlow drops equal values, so each request needs a new number for
   * the UI to react.
   */
  val requestTreeFolderPick: StateFlow<Long> = _requestTreeFolderPick.asStateFlow()

  // Rebuild the library tree whenever the underlying entries change.
  init {
    // This collector keeps entries subscribed for the ViewModel's lifetime, so the WhileSubscribed
    // timeout doesn't stop the history flow while the ViewModel lives.
    viewModelScope.launch {
      entries.collect { currentEntries ->
        _libraryTree.update {
          // Clears the loading flag on the first emission, even when the history is empty.
          it.copy(scanning = false, nodes = buildTreeNodesFromEntries(currentEntries))
        }
      }
    }
  }

  fun scanFromSaf(uri: Uri) {
    // Only enqueues the work; progress and the result message arrive through the 'library_scan'
    // observer.
    LibraryScanWorker.enqueue(getApplication<Application>(), uri)
  }

  fun forceFullScanNow() {
    AutoScanWorker.enqueueNow(getApplication<Application>())
  }

  fun addExtraScanFolder(context: Context, treeUri: Uri) {
    runCatching {
      // A failure to take the persistable grant is ignored, and the folder is still saved to
      // settings on the next line.
      context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    viewModelScope.launch { graph.settings.addExtraScanFolder(treeUri.toString()) }
  }

  fun removeExtraScanFolder(treeUri: String) {
    // Only removes the folder from settings; any granted URI permission is not released here.
    viewModelScope.launch { graph.settings.removeExtraScanFolder(treeUri) }
  }

  // ── Entry management ──────────────────────────────────────────────────
  fun removeEntry(entry: HistoryEntry) {
    // Deletes by localPath; the list updates through the observed history flow, not through local
    // state.
    viewModelScope.launch { historyStore.removeByPath(entry.localPath) }
  }

  fun exportJson(outputUri: Uri) {
    viewModelScope.launch {
      val count = historyStore.exportToJson(outputUri)
      // A count of zero gives the no-records message.
      _statusMessage.value = if (count > 0) "✓ تم تصدير $count" else "لا توجد سجلات للتصدير"
    }
  }

  fun importJson(inputUri: Uri) {
    viewModelScope.launch {
      val count = historyStore.importFromJson(inputUri)
      // Only newly added records are counted, so a file holding only known entries reports nothing
      // new.
      _statusMessage.value = if (count > 0) "✓ تم استيراد $count سجل جديد" else "لا توجد سجلات جديدة في الملف"
    }
  }

  fun clearStatus() { _statusMessage.value = null }

  fun toggleFavorite(entry: HistoryEntry) {
    // Flips the value the entry had when the UI read it, not a freshly loaded one.
    viewModelScope.launch { historyStore.setLocalFavorite(entry.localPath, !entry.isFavorite) }
  }

  fun toggleIgnored(entry: HistoryEntry) {
    // setIgnored takes a list; a single path is wrapped to reuse it.
    viewModelScope.launch { historyStore.setIgnored(listOf(entry.localPath), !entry.ignored) }
  }

  // ── Link-now ──────────────────────────────────────────────────────────

  fun consumeAutoLinkFallback() { _autoLinkFallback.value = null }

  fun linkEntryNow(entry: HistoryEntry) {
    // Guard and mark happen on the caller's thread before the background job starts.
    if (entry.localPath in _linkingPaths.value) return
    _linkingPaths.update { it + entry.localPath }
    graph.runBackground("" + entry.title.take(30), AppGraph.BackgroundNotifIds.LINK_ENTRY) {
      // An exception from the resolver counts as no match and leads to the manual-pick prompt.
      val candidate = runCatching { resolver.resolveEntry(entry) }.getOrNull()
      // Cleared before the outcome is handled, so the spinner stops in both the success and the
      // fallback branch.
      _linkingPaths.update { it - entry.localPath }
      if (candidate == null) {
        _statusMessage.value = "لم يُعثر على مطابقة واثقة — اختر يدويًا"
        _autoLinkFallback.value = entry
        return@runBackground
      }
      // The store returns what it changed; an empty result is reported as a failure to apply.
      val updated = historyStore.updateLinks(
        mapOf(entry.localPath to LinkUpdate(candidate.videoId, candidate.ytUrl, candidate.playlistIndex))
      )
      _statusMessage.value = if (updated.isNotEmpty()) {
        "" + entry.title.take(30)
      } else {
        "تعذّر تطبيق الرابط — أعد الفتح وحاول مرة أخرى"
      }
    }
  }

  /**
   * A non-null customQuery replaces the generated queries. If the resolver builds none, the entry
   * title is searched alone.
   */
  fun searchForRelink(entry: HistoryEntry, customQuery: String? = null) {
    viewModelScope.launch {
      _searchingRelink.value = true
      _relinkResults.value = emptyList()
      val queries = customQuery?.let { listOf(it) }
        ?: resolver.buildQueriesFor(entry).ifEmpty { listOf(entry.title) }
      val results: List<YtSearchItem> = withContext(Dispatchers.IO) {
        // Queries run one after another on IO; a failing query adds an empty list instead of
        // aborting the search.
        queries.flatMap { q -> runCatching { graph.youtubeRepo.search(q) }.getOrDefault(emptyList()) }
      }
      // Only VIDEO items are kept, and distinctBy keeps the first copy of each videoId, so earlier
      // queries set the order before sorting.
      val candidates = results
        .filter { it.itemType == ItemType.VIDEO }
        .distinctBy { it.videoId }
        .map { item ->
          VideoCandidate(
            item.videoId,
            item.title,
            item.durationStr,
            parseDurationStr(item.durationStr),
            item.thumbnailUrl,
          )
        }
      // With a known local duration, closest durations come first.
      _relinkResults.value = if (entry.durationSeconds > 0L) {
        // sortedBy is stable. For a 300 s entry, candidates of 290, 420 and 305 s come out as 305
        // (diff 5), 290 (10), 420 (120).
        candidates.sortedBy { abs(it.durationSeconds - entry.durationSeconds) }
      } else {
        // Without a local duration, search order is kept.
        candidates
      }
      _searchingRelink.value = false
    }
  }

  /** Parses "s", "m:ss" or "h:mm:ss" into seconds; anything else is 0. */
  private fun parseDurationStr(s: String): Long {
    if (s.isBlank()) return 0L
    // Parts that aren't numbers are dropped, so the count of numeric parts decides the form.
    val parts = s.trim().split(":").mapNotNull { it.toLongOrNull() }
    return when (parts.size) {
      1 -> parts[0]
      // "4:05" gives 4 × 60 + 5 = 245.
      2 -> parts[0] * 60 + parts[1]
      // "1:02:03" gives 3600 + 120 + 3 = 3723.
      3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
      else -> 0L
    }
  }

  /**
   * Called when the picker closes so the next open starts empty.
   */
  fun clearRelinkResults() { _relinkResults.value = emptyList() }

  fun applyManualRelink(entry: HistoryEntry, candidate: VideoCandidate) {
    // Launches the applyManualRelink overload that takes the candidate first; the argument order
    // differs from this public entry point.
    viewModelScope.launch { applyManualRelink(candidate, entry) }
  }

  fun linkFolderNow(folderName: String, entries: List<HistoryEntry>, relink: Boolean = false) {
    // Keyed by folder name, so the same folder can't be linked twice at once, while different
    // folders may run in parallel.
    if (folderName in _linkingFolders.value) return
    _linkingFolders.update { it + folderName }
    graph.runBackground("ربط مجلد: " + folderName.take(30), AppGraph.BackgroundNotifIds.LINK_FOLDER) {
      try {
        // Gets the runBackground receiver as its first argument; any exception still reaches the
        // finally block.
        linkFolderEntries(this, entries, relink, folderName)
      } finally {
        _linkingFolders.update { it - folderName }
      }
    }
  }

  // ── Missing items ─────────────────────────────────────────────────────
  fun checkFolderMissing(
    folderName: String,
    playlistUrl: String = "",
    localEntries: List<HistoryEntry>,
    forceRefresh: Boolean = false,
  ) {
    // Earlier results stay visible while the new check runs; only the checking flag and the error
    // change.
    _missingChecks.update { checks ->
      val prev = checks[folderName]
      checks + (folderName to (prev?.copy(checking = true, error = null) ?: MissingCheckState(checking = true)))
    }
    viewModelScope.launch {
      // A forced refresh turns off the cache; openMissingItemsSheet leaves it on.
      val outcome = checkPlaylistMissing(
        getApplication<Application>(),
        graph,
        folderName,
        playlistUrl,
        localEntries,
        useCache = !forceRefresh,
      )
      // The new state is built fresh, so checking goes back to false. Only the queued ids from the
      // current map survive.
      _missingChecks.update { checks ->
        val prevQueued = checks[folderName]?.queuedVideoIds ?: emptySet()
        checks + (folderName to MissingCheckState(
          totalPlaylist = outcome.totalPlaylist,
          missingItems = outcome.missingItems,
          allMatches = outcome.allMatches,
          queuedVideoIds = prevQueued,
          error = outcome.error,
          fetchedAtMs = outcome.fetchedAtMs,
        ))
      }
    }
  }

  fun openMissingItemsSheet(folderName: String, playlistUrl: String = "", localEntries: List<HistoryEntry>) {
    // Marks the sheet open before the check starts, so the sheet can show the checking state.
    _missingItemsSheetFolder.value = folderName
    checkFolderMissing(folderName, playlistUrl, localEntries)
  }

  fun refreshMissingCheck(folderName: String, playlistUrl: String = "", localEntries: List<HistoryEntry>) {
    // Same check with forceRefresh set, bypassing cached playlist data.
    checkFolderMissing(folderName, playlistUrl, localEntries, true)
  }

  /**
   * Only hides the sheet; the folder's check state stays in missingChecks.
   */
  fun closeMissingItemsSheet() { _missingItemsSheetFolder.value = null }

  private fun buildMissingRecords(
    folderName: String,
    isAudio: Boolean,
    items: List<MissingItem>,
    qualityCode: String,
  ): List<DownloadRecord> {
    // One timestamp shared by every record built in this call, grouping the batch.
    val batchAnchorMs = System.currentTimeMillis()
    // For audio the number after "audio" is the bitrate: "audio192" gives 192, and a missing or
    // non-numeric suffix gives 128. Video records get 0.
    val bitrateKbps = if (isAudio) qualityCode.removePrefix("audio").toIntOrNull() ?: 128 else 0
    // Each missing item becomes a pending record with a fresh random id, a watch URL built from
    // its videoId and its playlist position.
    return items.map { mi ->
      DownloadRecord(
        UUID.randomUUID().toString(),
        mi.item.title,
        "https://www.youtube.com/watch?v=" + mi.item.videoId,
        qualityCode,
        isAudio,
        bitrateKbps,
        1.0f,
        "disabled",
        folderName,
        0,
        "pending",
        playlistIndex = mi.playlistIndex,
        originalTitle = mi.item.title,
        batchAnchorMs = batchAnchorMs,
      )
    }
  }

  /**
   * Saves one record, then marks its videoId as queued if the folder still has a check state.
   */
  fun downloadMissingItem(folderName: String, item: MissingItem, isAudio: Boolean, qualityCode: String) {
    viewModelScope.launch {
      val records = buildMissingRecords(folderName, isAudio, listOf(item), qualityCode)
      // Persisting the records is what queues them; nothing here starts a download directly.
      graph.settings.saveDownloadRecords(records)
      _missingChecks.update { checks ->
        val state = checks[folderName]
        if (state == null) checks
        else checks + (folderName to state.copy(queuedVideoIds = state.queuedVideoIds + item.item.videoId))
      }
      _statusMessage.value = "✓ أُضيف \"" + item.item.title + "\" للتنزيل"
    }
  }

  fun downloadAllMissingInSheet(folderName: String, isAudio: Boolean, qualityCode: String) {
    // Without a check state for the folder, nothing is queued.
    val state = _missingChecks.value[folderName] ?: return
    // Items queued earlier are skipped. With five missing and two queued, three records are built.
    val remaining = state.missingItems.filter { it.item.videoId !in state.queuedVideoIds }
    if (remaining.isEmpty()) return
    viewModelScope.launch {
      val records = buildMissingRecords(folderName, isAudio, remaining, qualityCode)
      graph.settings.saveDownloadRecords(records)
      // Re-reads the current state after saving, so a check finished in between is not overwritten
      // with old items.
      _missingChecks.update { checks ->
        val current = checks[folderName]
        if (current == null) checks
        else checks + (folderName to current.copy(
          queuedVideoIds = current.queuedVideoIds + remaining.map { it.item.videoId }
        ))
      }
      // The count comes from the built records, which is the number of remaining items.
      _statusMessage.value = "✓ أُضيف " + records.size + " حلقة ناقصة للتنزيل"
    }
  }

  fun clearMissingCheck(folderName: String) {
    // Drops results and queued marks for the folder; the next check starts with an empty queued
    // set.
    _missingChecks.update { it - folderName }
  }

  // ── Group numbering ───────────────────────────────────────────────────
  fun applyGroupNumbering(subFolder: String, groupEntries: List<HistoryEntry>) {
    // Runs on viewModelScope; the status entry for subFolder marks the run as started.
    viewModelScope.launch {
      _numberingStatus.update { it + (subFolder to "") }
      val playlistItems: List<PlaylistItem>? = withContext(Dispatchers.IO) {
        // A blank URL or a failed fetch gives null, and the local-order branch below is used.
        val url = folderPlaylistUrls.value[subFolder].orEmpty()
        if (url.isBlank()) null
        else runCatching { graph.youtubeRepo.getPlaylistItems(url) }.getOrNull()
      }
      val sortedWithPos: List<Pair<HistoryEntry, Int>> = if (playlistItems.isNullOrEmpty()) {
        // No playlist order available: number the files in their local order.
        val hasPrefix = groupEntries.any { e ->
          Regex("").containsMatchIn(e.filename.ifBlank { File(e.localPath).name })
        }
        // If any entry's name matches the pattern, entries are ordered by filename; otherwise by
        // title.
        val ordered = if (hasPrefix) {
          groupEntries.sortedBy { it.filename.ifBlank { File(it.localPath).name } }
        } else {
          groupEntries.sortedBy { it.title }
        }
        // Positions are 1-based in the chosen order: three entries get 1, 2 and 3.
        ordered.mapIndexed { i, e -> e to i + 1 }
      } else {
        // Maps each playlist videoId to its 1-based position in the fetched order.
        val indexByVideoId = playlistItems.mapIndexed { i, item -> item.videoId to i + 1 }.toMap()
        val onDisk = withContext(Dispatchers.IO) {
          groupEntries.filter { it.localPath.startsWith("content://") || File(it.localPath).exists() }
        }
        val matchResult = PlaylistMatcher.match(playlistItems, onDisk)
        // Only matcher results paired with a local entry can give a position by path.
        val indexByPath = matchResult.matches
          .filter { it.local != null }
          .associate { it.local!!.localPath to it.index }
        val matched = groupEntries.mapNotNull { e ->
          val pos = indexByVideoId[e.videoId] ?: indexByPath[e.localPath]
          if (pos != null) e to pos else null
        }.sortedBy { it.second }
        val matchedPaths = matched.map { it.first.localPath }.toSet()
        val stillUnmatched = groupEntries.filter { it.localPath !in matchedPaths }
        val takenPositions = matched.map { it.second }.toSet()
        // Episode numbers detected in titles fill positions the playlist left free.
        val recovered = stillUnmatched.mapNotNull { e ->
          ArabicEpisode.detectNumber(e.title.ifBlank { e.filename })
            ?.takeIf { it !in takenPositions }
            ?.let { e to it }
        }
        val recoveredPaths = recovered.map { it.first.localPath }.toSet()
        // The largest position assigned so far, or 0 if none.
        val highestKnown = (matched + recovered).maxOfOrNull { it.second } ?: 0
        // Left-over entries are numbered after it in filename order: with highestKnown 12 and two
        // left, they get 13 and 14.
        val trulyUnmatched = stillUnmatched
          .filter { it.localPath !in recoveredPaths }
          .sortedBy { it.filename.ifBlank { File(it.localPath).name } }
          .mapIndexed { i, e -> e to highestKnown + i + 1 }
        // Matched entries come in playlist order, then recovered ones, then the rest.
        matched + recovered + trulyUnmatched
      }
      // One timestamp is passed to every renaming in this run.
      val nowMs = System.currentTimeMillis()
      var renamed = 0
      var skipped = 0
      var failed = 0
      withContext(Dispatchers.IO) {
        for ((e, position) in sortedWithPos) {
          // true counts as renamed, false as skipped, and an exception as failed; one failure
          // doesn't stop the loop.
          val outcome = runCatching { historyStore.applyEpisodeNumber(e, position, nowMs) }
          when {
            outcome.isFailure -> failed++
            outcome.getOrDefault(false) -> renamed++
            else -> skipped++
          }
        }
      }
      // Only non-zero counts appear; if all three are zero, the text is "لا تغييرات".
      val msg = buildString {
        if (renamed > 0) append("" + renamed + "")
        if (skipped > 0) {
          if (isNotEmpty()) append("")
          append(skipped.toString() + "")
        }
        if (failed > 0) {
          if (isNotEmpty()) append("")
          append(failed.toString() + "")
        }
      }.ifBlank { "لا تغييرات" }
      _numberingStatus.update { it + (subFolder to msg) }
    }
  }

  // ── Community ad submission ──────────────────────────────────────────
  fun openShareEntry(entry: HistoryEntry) {
    // When the pattern finds a group in the entry's URL, it is shared as a playlist link;
    // otherwise the entry's own URL is shared.
    val playlistUrl = Regex("").find(entry.ytUrl)?.groupValues?.get(1)
      ?.let { "https://www.youtube.com/playlist?list=$it" }
    // The title falls back to the entry title when subFolder is blank; isPlaylist is true only
    // when a playlist link was built.
    _communityShare.value = CommunityShareData(
      entry.subFolder.ifBlank { entry.title },
      playlistUrl ?: entry.ytUrl,
      entry.title,
      playlistUrl != null,
    )
    // Resets any result from an earlier share so the dialog opens ready.
    _communityShareState.value = "idle"
  }

  fun openShareFolder(folderName: String, playlistUrl: String, entryCount: Int) {
    // A folder share is always marked as a playlist, so submitCommunityShare never sends its link
    // as a video URL.
    _communityShare.value = CommunityShareData(
      folderName,
      playlistUrl,
      "قائمة تشغيل · " + entryCount + "",
      true,
    )
    _communityShareState.value = "idle"
  }

  fun dismissCommunityShare() {
    _communityShare.value = null
    // Resets the state too, so a later open doesn't show an old success or error.
    _communityShareState.value = "idle"
  }

  fun submitCommunityShare(title: String, linkUrl: String, body: String, displayMode: String) {
    // Ignores repeat taps while a submission is in flight.
    if (_communityShareState.value == "loading") return
    _communityShareState.value = "loading"
    viewModelScope.launch {
      val installId = graph.settings.installId()
      // Read from the dialog data when the coroutine runs; if the dialog was dismissed, this is
      // false.
      val isPlaylist = _communityShare.value?.isPlaylist == true
      // Text fields are trimmed. videoUrl is filled only for fullscreen display of a non-playlist
      // link; otherwise it is empty.
      val request = UserAdRequest(
        installId = installId,
        title = title.trim(),
        body = body.trim(),
        imageUrl = "",
        videoUrl = if (displayMode == "fullscreen" && !isPlaylist) linkUrl.trim() else "",
        linkUrl = linkUrl.trim(),
        displayMode = displayMode,
      )
      val result = graph.supabase.postCommunityAd(request)
      // Success is decided only by a null error; any error text is kept after the "error:" prefix.
      _communityShareState.value = if (result.error == null) "success" else "error:" + result.error
    }
  }

  // ── Library tree ─────────────────────────────────────────────────────
  fun toggleTreeCollapsed(relativePath: String) {
    // Adds the path if absent and removes it if present.
    _treeCollapsedPaths.update { collapsed ->
      if (relativePath in collapsed) collapsed - relativePath else collapsed + relativePath
    }
  }

  /**
   * Builds the tree path for an entry; two entries with the same result are treated as one file.
   */
  private fun relativePathForEntry(e: HistoryEntry): String {
    val lp = e.localPath
    if (lp.startsWith("content://")) {
      val folder = e.subFolder.trim().ifBlank { "" }
      return folder + "/" + e.filename.ifBlank { File(lp).name }
    }
    val primary = Environment.getExternalStorageDirectory().absolutePath
    // Prefix order matters. With primary "/storage/emulated/0", "/storage/emulated/0/Music/a.mp3"
    // becomes "Music/a.mp3", and another volume keeps its volume name as the top folder.
    return when {
      lp.startsWith("$primary/") -> lp.removePrefix("$primary/")
      lp.startsWith("/storage/") -> lp.removePrefix("/storage/")
      else -> lp.removePrefix("/")
    }
  }

  /**
   * Dedupe scores each duplicate 2 for a ytUrl and 1 for a videoId. A linked entry (3) beats one
   * with only a videoId (1), and maxBy keeps the first of equal scores.
   */
  internal fun buildTreeNodesFromEntries(list: List<HistoryEntry>): List<LibraryTreeNode> {
    // One entry per path; prefer the best-linked duplicate.
    val deduped = list.groupBy { relativePathForEntry(it).trim(*charArrayOf()) }.values.map { group ->
      if (group.size == 1) {
        group[0]
      } else {
        group.maxBy { (if (it.ytUrl.isNotBlank()) 2 else 0) + (if (it.videoId.isNotBlank()) 1 else 0) }
      }
    }
    val fileNodes = mutableListOf<LibraryTreeNode>()
    val dirPaths = sortedSetOf<String>()
    for (e in deduped) {
      val rel = relativePathForEntry(e).trim(*charArrayOf())
      // Entries whose path comes out blank get no node.
      if (rel.isBlank()) continue
      val name = rel.substringAfterLast('/')
      val absolutePath = if (e.localPath.startsWith("content://")) "" else e.localPath
      fileNodes += LibraryTreeNode(rel, name, false, e.sizeBytes, absolutePath)
      // Walks up to each ancestor: "A/B/c.mp3" adds "A/B" and "A". The sorted set stores each
      // directory once and in order.
      var parent = rel.substringBeforeLast('/', "")
      while (parent.isNotEmpty()) {
        dirPaths += parent
        parent = parent.substringBeforeLast('/', "")
      }
    }
    // Directory nodes carry size 0; showTreeFolderDetails computes folder totals from files.
    val dirNodes = dirPaths.map { path -> LibraryTreeNode(path, path.substringAfterLast('/'), true, 0L) }
    return dirNodes + fileNodes
  }

  /**
   * Saves the folder for later scans and scans it now.
   */
  fun addExtraTreeFolder(context: Context, uri: Uri) {
    addExtraScanFolder(context, uri)
    scanFromSaf(uri)
  }

  /** Perform a real file operation from the folder tree. */
  fun runTreeFileOperation(op: Operation, node: LibraryTreeNode) {
    // No file-system path, so no covering grant can be looked up.
    if (node.absolutePath.isBlank()) {
      _statusMessage.value = "تعذّر تحديد مسار هذا الملف"
      return
    }
    // Looks for an existing tree grant whose folder contains this file path.
    val existingTree = StorageAccess.findCoveringTreeUri(getApplication(), node.absolutePath)
    if (existingTree != null) {
      runTreeFileOperationWithTree(op, node, existingTree)
    } else {
      // No covering SAF grant. Ask the user to pick the folder so we can
      // establish the grant. Remember the pending op before opening the
      // picker, then receive the granted tree URI through onTreeFolderPicked()
      // and continue the operation immediately — no manual retry required.
      pendingTreeOp = op to node
      // Bumping the counter asks the UI to open the folder picker.
      _requestTreeFolderPick.update { it + 1L }
      _statusMessage.value = "اختر المجلد الذي يحتوي هذا الملف مرة واحدة لتفعيل المعالجة"
    }
  }

  /** Continue a tree operation after the user picks a folder. */
  fun onTreeFolderPicked(context: Context, uri: Uri) {
    // Read and cleared together, so a pending operation runs at most once.
    val pending = pendingTreeOp
    pendingTreeOp = null
    if (pending == null) {
      // A pick with nothing pending is treated as adding a library folder.
      addExtraTreeFolder(context, uri)
      return
    }
    // Persists the picked grant before the operation runs.
    graph.saf.persistPermission(uri)
    runTreeFileOperationWithTree(pending.first, pending.second, uri)
  }

  private fun runTreeFileOperationWithTree(op: Operation, node: LibraryTreeNode, treeUri: Uri) {
    viewModelScope.launch {
      // The operation runs on IO; only its boolean result reaches the UI as a message.
      val ok = withContext(Dispatchers.IO) { treeFileOperationOk(treeUri, node, op) }
      _statusMessage.value = if (ok) "✓ بدأت المعالجة" else "تعذّر تشغيل المعالجة على هذا الملف"
    }
  }

  /** Show aggregate details for a folder node. */
  fun showTreeFolderDetails(node: LibraryTreeNode) {
    // Files at or under the node's path. The trailing "/" keeps "Music" from matching
    // "Music2/x.mp3", and directories are excluded from the count.
    val children = _libraryTree.value.nodes.filter {
      !it.isDirectory && (it.relativePath == node.relativePath ||
        it.relativePath.startsWith("${node.relativePath}/"))
    }
    // Library entries are matched to the tree's files by filename.
    val libraryEntries = entries.value.count { e ->
      val n = e.filename.ifBlank { java.io.File(e.localPath).name }
      // Compared by name only, so a history entry counts if its filename equals any file name
      // under the node.
      children.any { it.name == n }
    }
    // totalBytes sums the files' sizes; directory nodes add nothing.
    _treeFolderDetails.value = TreeFolderDetails(
      relativePath = node.relativePath,
      fileCount = children.size,
      totalBytes = children.sumOf { it.sizeBytes },
      libraryEntryCount = libraryEntries,
    )
  }

  /**
   * Hides the details dialog.
   */
  fun closeTreeFolderDetails() { _treeFolderDetails.value = null }

  /** Opens the filename-based missing-items verifier for a tree folder. */
  fun openTreeFolderMissingSheet(node: LibraryTreeNode) {
    // Same selection of files under the node as in showTreeFolderDetails.
    val folderFiles = _libraryTree.value.nodes.filter {
      !it.isDirectory && (it.relativePath == node.relativePath ||
        it.relativePath.startsWith("${node.relativePath}/"))
    }
    // Library entries are matched to the tree's files by filename.
    val treeFileNames = folderFiles.map { it.name }.toSet()
    val folderEntries = entries.value.filter { e ->
      val n = e.filename.ifBlank { java.io.File(e.localPath).name }
      // Every history entry whose filename is among the folder's file names joins the check.
      n in treeFileNames
    }
    if (folderEntries.isEmpty()) {
      // With no matching entries, the sheet isn't opened and the user is told to scan first.
      _statusMessage.value = "لا توجد ملفات من هذا المجلد في المكتبة بعد — امسح المجلد أولاً"
      return
    }
    // The first matching entry's subFolder names the check, falling back to the node name when it
    // is blank.
    val folderName = folderEntries.firstOrNull()?.subFolder?.takeIf { it.isNotBlank() } ?: node.name
    val url = folderPlaylistUrls.value[folderName]
    // A folder without a saved playlist URL passes an empty string.
    openMissingItemsSheet(folderName, url.orEmpty(), folderEntries)
  }
}
