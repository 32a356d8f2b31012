package com.garsario.ui.youtube

import com.garsario.AppGraph
import com.garsario.core.model.HistoryEntry
import com.garsario.data.history.LinkUpdate
import kotlinx.coroutines.flow.update

/**
 * Linking cascade for a folder's unmatched entries.
 *
 * Playlist-level strategies are tried in order until one yields a group; entries linked by an
 * earlier step are excluded from later steps. A failing resolver call counts as no match.
 *
 * 1. **Tier 1** — playlist URL saved for the folder (skipped when relinking).
 * 2. **Tier 2** — channel playlist matching anchored on an already known video ID.
 * 3. **Tier 3** — search-driven anchor inference for multi-entry folders.
 *
 * Entries still unlinked afterwards are resolved as a group, then one by one.
 */
internal suspend fun DownloadHistoryViewModel.linkFolderEntries(
    scope: AppGraph.BackgroundTaskScope,
    entries: List<HistoryEntry>,
    relink: Boolean,
    folderName: String,
) {
    // Anchors come from the whole folder, not just the unlinked entries, so on relink the IDs
    // about to be cleared still seed tier 2.
    val linkedVideoIds = entries.mapNotNull { it.videoId.takeIf { vid -> vid.isNotBlank() } }.distinct()
    val knownVideoId = linkedVideoIds.getOrNull(0)
    // Null when fewer than two distinct IDs exist; tier 2 then runs with only the first anchor.
    val confirmVideoId = linkedVideoIds.getOrNull(1)

    // Relinking drops the existing automatic links first
    if (relink) {
        // Manually linked and ignored entries keep their links; only automatic links with an ID or
        // URL are cleared.
        val pathsToClear = entries
            .filter { !it.ignored && !it.manuallyLinked && (it.videoId.isNotBlank() || it.ytUrl.isNotBlank()) }
            .map { it.localPath }
        if (pathsToClear.isNotEmpty()) historyStore.clearLinks(pathsToClear)
    }

    // On relink every non-ignored automatic entry is retried, including ones that had links
    // before.
    val unlinked = entries.filter { e ->
        !e.ignored && !e.manuallyLinked && (relink || (e.videoId.isBlank() && e.ytUrl.isBlank()))
    }
    if (unlinked.isEmpty()) {
        _linkingFolders.update { it - folderName }
        _statusMessage.value = "كل ملفات \"$folderName\" مربوطة بالفعل"
        return
    }

    var updatedCount = 0
    val linkedPaths = mutableSetOf<String>()
    fun stillUnlinked() = unlinked.filter { it.localPath !in linkedPaths }

    // Relinking skips the saved URL so a bad stored playlist cannot be reapplied.
    val knownUrl = if (relink) null else graph.settings.getFolderPlaylistUrl(folderName)

    // Tier 1: known playlist URL
    val knownResult = knownUrl?.let {
        runCatching { resolver.resolveKnownPlaylist(folderName, unlinked, it) }.getOrNull()
    }

    // Tier 2: channel playlist discovery — needs a known video ID as anchor
    val channelResult =
        if (knownResult == null && knownVideoId != null) {
            runCatching { resolver.resolveViaChannelPlaylists(folderName, unlinked, knownVideoId, confirmVideoId) }.getOrNull()
        } else null

    // Tier 3: search-driven anchor inference — only for multi-entry folders
    val searchResult =
        if (knownResult == null && channelResult == null && unlinked.size >= 2) {
            // The folder name doubles as the search query.
            runCatching { resolver.resolveViaSearchAnchor(folderName, unlinked, folderName) }.getOrNull()
        } else null

    (knownResult ?: channelResult ?: searchResult)?.let { group ->
        val newUrl = group.playlistUrl
        // The winning tier's URL overwrites the saved one even if no entry ends up matched.
        graph.settings.saveFolderPlaylistUrl(folderName, newUrl)
        val updates = group.matchedEntries.associate { (entry, cand) ->
            entry.localPath to LinkUpdate(cand.videoId, cand.ytUrl, cand.playlistIndex, newUrl)
        }
        if (updates.isNotEmpty()) {
            // Only paths the store reports as written count as linked; the rest fall through to
            // the group and single-entry passes.
            val done = historyStore.updateLinks(updates)
            linkedPaths.addAll(done)
            updatedCount += done.size
        }
    }

    // Remaining entries resolved together as one group
    val remaining = stillUnlinked()
    // A single leftover goes straight to per-entry lookup.
    if (remaining.size >= 2) {
        val group = runCatching { resolver.resolveGroup(folderName, remaining, folderName) }.getOrNull()
        if (group != null) {
            val newUrl = group.playlistUrl
            // Unlike the tier pass, a blank group URL never overwrites the saved one.
            if (newUrl.isNotBlank()) graph.settings.saveFolderPlaylistUrl(folderName, newUrl)
            val updates = group.matchedEntries.associate { (entry, cand) ->
                entry.localPath to LinkUpdate(cand.videoId, cand.ytUrl, cand.playlistIndex, newUrl)
            }
            if (updates.isNotEmpty()) {
                val done = historyStore.updateLinks(updates)
                linkedPaths.addAll(done)
                updatedCount += done.size
            }
        }
    }

    // Stragglers — individual lookup per entry
    stillUnlinked().forEach { item ->
        val cand = runCatching { resolver.resolveEntry(item) }.getOrNull() ?: return@forEach
        // No playlist URL here, since a lone match is not tied to the folder's playlist.
        val done = historyStore.updateLinks(
            mapOf(item.localPath to LinkUpdate(cand.videoId, cand.ytUrl, cand.playlistIndex))
        )
        linkedPaths.addAll(done)
        updatedCount += done.size
    }

    // Cleared on both exits so the folder never stays marked as linking.
    _linkingFolders.update { it - folderName }
    _statusMessage.value = if (updatedCount > 0) {
        "✓ رُبط $updatedCount من ${unlinked.size} ملف في \"$folderName\""
    } else {
        "لم يُعثر على مطابقات في \"$folderName\""
    }
}
