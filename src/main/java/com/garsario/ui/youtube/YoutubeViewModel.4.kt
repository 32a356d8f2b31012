/*
 * Turns the YouTube result held in the state flow into queued downloads. Each path snapshots the
 * state for bitrate, speed and silence mode. The two single-item paths obtain a quality object,
 * enqueue it through the repository, then save a matching download record in settings. The batch
 * path skips both the repository and the quality lookup: it writes pending records straight to
 * settings after filtering out videos already queued or on disk.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garsario.AppGraph
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.PlaylistItem
import com.garsario.data.repo.YoutubeRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class YoutubeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws a ClassCastException at construction if the application is not a
     * GarsaRioApp.
     */
    private val graph: AppGraph = (application as GarsaRioApp).graph
    private val repo = YoutubeRepository(application, graph.settings, graph.oauthManager)
    private val _state = MutableStateFlow(YoutubeUiState())
    /**
     * Only the current value is read, at enqueue time, and passed as the per-download speed cap.
     */
    private val downloadSpeedKbps: StateFlow<Int> = graph.oauthManager.downloadSpeedKbps


    /**
     * Enqueue a single download, reusing the quality object already loaded in the state
     * when one matches the quality code, and fetching it otherwise.
     */
    suspend fun enqueueWithQualityDirect(isAudio: Boolean, qualityCode: String, videoId: String) {
        // One snapshot is reused, so title, bitrate, speed and silence mode all come from the same
        // state even if it changes while the quality fetch suspends.
        val s = _state.value
        val r = s.result ?: return
        // Returns without doing anything when no result is loaded or it has no qualities, so the
        // fetch below runs only when the list is non-empty but holds no matching code.
        if (r.qualities.firstOrNull() == null) return
        // Find quality object in loaded state, or fetch it.
        val q = r.qualities
            .find { it.qualityCode == qualityCode }
            ?: fetchItemQuality(videoId, isAudio, qualityCode)
        // The same id goes to the repository and to the saved record, which links the notification
        // to the record.
        val notifId = com.garsario.work.Notifications.freshDownloadNotifId()
        // The id returned here becomes the record id, so the repository call must finish before
        // the record is saved.
        val dbId = repo.enqueueDownload(
            quality = q, title = r.title, subFolder = null,
            isAudio = isAudio, bitrateKbps = s.bitrateKbps,
            speed = s.speed.value, silenceMode = s.silenceMode.name,
            notificationId = notifId,
            maxDownloadSpeedKbps = downloadSpeedKbps.value,
        )
        graph.settings.saveDownloadRecord(com.garsario.core.model.DownloadRecord(
            id = dbId.toString(), title = r.title, ytUrl = q.youtubeUrl,
            qualityCode = q.qualityCode, isAudio = isAudio,
            bitrateKbps = s.bitrateKbps, speed = s.speed.value,
            silenceMode = s.silenceMode.name, subFolder = "",
            notifId = notifId, status = "active",
        ))
    }

    // ── Individual per-item download ──────────────────────────────────────────
    /**
     * Enqueue a single playlist item for download, fetching its quality for the given code.
     */
    suspend fun enqueuePlaylistItem(
        item: PlaylistItem, isAudio: Boolean, qualityCode: String, subFolder: String?,
        playlistIndex: Int = 0,
    ) {
        val s = _state.value
        val q = fetchItemQuality(item.videoId, isAudio, qualityCode)
        val notifId = com.garsario.work.Notifications.freshDownloadNotifId()
        // Index 0 means no playlist position and gets anchor 0. A positive index gets the current
        // time, taken separately on each call.
        val anchor  = if (playlistIndex > 0) System.currentTimeMillis() else 0L
        val dbId = repo.enqueueDownload(
            quality = q, title = item.title, subFolder = subFolder,
            isAudio = isAudio, bitrateKbps = s.bitrateKbps,
            speed = s.speed.value, silenceMode = s.silenceMode.name,
            notificationId = notifId,
            maxDownloadSpeedKbps = downloadSpeedKbps.value,
            playlistIndex = playlistIndex, batchAnchorMs = anchor,
        )
        graph.settings.saveDownloadRecord(com.garsario.core.model.DownloadRecord(
            id = dbId.toString(), title = item.title, ytUrl = q.youtubeUrl,
            qualityCode = q.qualityCode, isAudio = isAudio,
            bitrateKbps = s.bitrateKbps, speed = s.speed.value,
            silenceMode = s.silenceMode.name, subFolder = subFolder ?: "",
            notifId = notifId, status = "active",
            playlistIndex = playlistIndex, playlistName = item.title,
            playlistBatchAnchorMs = anchor,
        ))
    }

    // ── Bulk batch enqueue ────────────────────────────────────────
    /**
     * Enqueues an entire list of items WITHOUT per-item quality fetches.
     *
     * - All pending records are saved in one write.
     * - Items already pending/active in the download records, or already on disk in the
     *   target folder, are skipped.
     */
    suspend fun enqueueBatch(items: List<PlaylistItem>, isAudio: Boolean, qualityCode: String, subFolder: String?) {
        val s = _state.value
        if (items.isEmpty()) return

        // Takes a single snapshot of the records flow rather than collecting it.
        val records  = graph.settings.downloadRecords.first()
        // Pulls the 11-character id from a "v=" query parameter in each pending or active record.
        // A URL ending in "?v=ABCDEFGHIJK&t=5" yields "ABCDEFGHIJK". Records without such a
        // parameter add nothing to the set.
        val queuedIds = records
            .filter { it.status in setOf("pending", "active") }
            .mapNotNull { rec ->
                Regex("[?&]v=([a-zA-Z0-9_-]{11})").find(rec.ytUrl)?.groupValues?.getOrNull(1)
            }.toSet()

        // Real disk name set — done on IO, never blocks Main.
        val onDiskIds: Set<String> = if (subFolder == null) emptySet() else
            withContext(kotlinx.coroutines.Dispatchers.IO) { onDiskIdsScan(this@YoutubeViewModel, subFolder) }

        // If every item is already queued or on disk, nothing is written and the playlist URL is
        // not saved either.
        val freshItems = items.filter { it.videoId !in queuedIds && it.videoId !in onDiskIds }
        if (freshItems.isEmpty()) return

        // Fast single-pass videoId → playlist-position map.
        val allItems = _state.value.result?.items ?: emptyList()
        // Positions are 1-based: the third loaded item maps to 3. Items missing from the loaded
        // result fall back to 0. With duplicate ids, toMap keeps the last position.
        val indexMap  = allItems.mapIndexed { i, it -> it.videoId to i + 1 }.toMap()
        // One timestamp is shared by every record in the batch.
        val anchor   = System.currentTimeMillis()
        // These records get a random UUID id and notification id 0, because no repository enqueue
        // happens here to supply either.
        val newRecords = freshItems.map { item ->
            DownloadRecord(
                id = UUID.randomUUID().toString(),
                title = item.title,
                ytUrl = "https://www.youtube.com/watch?v=${item.videoId}",
                qualityCode = qualityCode,
                isAudio = isAudio,
                bitrateKbps = s.bitrateKbps,
                speed = s.speed.value,
                silenceMode = s.silenceMode.name,
                subFolder = subFolder ?: "",
                notifId = 0,
                status = "pending",
                playlistIndex = indexMap[item.videoId] ?: 0,
                playlistName = item.title,
                playlistBatchAnchorMs = anchor,
            )
        }
        // All new records are saved in one call.
        graph.settings.saveDownloadRecords(newRecords)
        // Record the source playlist/channel URL for this folder.
        val playlistUrl = _state.value.url.trim()
        // The URL is saved only when a subfolder is given and the state URL contains "list=" or
        // "playlist".
        if (subFolder != null && playlistUrl.isNotBlank() &&
            (playlistUrl.contains("list=") || playlistUrl.contains("playlist"))
        ) {
            graph.settings.saveFolderPlaylistUrl(subFolder, playlistUrl, true)
        }
    }
}
