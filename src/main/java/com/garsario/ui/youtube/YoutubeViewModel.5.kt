/*
 * Drives downloads for a YouTube result held in a private state flow. Single-item, selected-item
 * and whole-playlist requests each pass a time-window debounce. A coroutine then checks for
 * duplicates before handing the item to the enqueue step. Duplicate checks try history lookups
 * first and scan the disk last, on the IO dispatcher. Batch requests skip duplicates silently. A
 * single-item duplicate instead puts an alert into the state, which the user resolves by
 * confirming, dismissing or linking the existing history entry to the new video.
 */
package com.garsario.ui.youtube

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.AppGraph
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.PlaylistItem
import com.garsario.data.history.DownloadHistoryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class YoutubeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Fetched once per view model; its settings feed the history adapter and also provide the
     * download records read by the backlog check.
     */
    private val graph = AppGraph.get(application)
    /**
     * Records each batch or confirmed download before it is enqueued.
     */
    private val history = com.garsario.service.HistoryRecordAdapter(graph.settings, com.garsario.cast.CastRuntimeStore(application))
    private val historyStore = DownloadHistoryStore(application)

    /**
     * Every action reads a snapshot of this state and writes back through copy, so fields an
     * action does not touch are kept.
     */
    private val _state = MutableStateFlow(YoutubeUiState())

    // --- Download ---

    fun downloadSelected(isAudio: Boolean, qualityCode: String) {
        // Debounce 5s para o batch inteiro — evita clique duplo.
        val now = System.currentTimeMillis()
        // The key includes format and quality, so audio then video for the same selection both
        // proceed; only an identical repeat is dropped. Example: accepted at 10 000 ms, a repeat
        // at 13 000 ms gives 3 000 < 5 000 and returns. A missing key counts as 0, so the first
        // call passes.
        val batchKey = "sel:$isAudio:$qualityCode"
        if (now - (lastBatchStart[batchKey] ?: 0) < 5_000) return
        lastBatchStart[batchKey] = now

        // The snapshot is taken before launching, so selection changes after the click do not
        // alter this batch.
        val state = _state.value
        val result = state.result ?: return
        // A blank playlist title yields a null subfolder.
        val subFolder = result.title.takeIf { it.isNotBlank() }

        viewModelScope.launch {
            for (item in state.items) {
                // Walks the full item list and keeps only selected ids, so downloads follow
                // playlist order rather than selection order.
                if (item.videoId !in state.selected) continue
                // In batch mode a duplicate is skipped without raising an alert.
                if (findDuplicate(item.videoId, item.title, subFolder) != null) continue

                history.persist(
                    ytUrl = result.url, videoID = item.videoId, title = item.title,
                    format = if (isAudio) "audio" else "video", quality = qualityCode,
                    subFolder = subFolder, playlistUrl = result.url, playlistTitle = result.title,
                )
                // Passes a 1-based position; indexOf returns the first equal element, so repeated
                // equal items share one index.
                enqueuePlaylistItem(item, isAudio, qualityCode, subFolder, state.items.indexOf(item) + 1)
            }
        }
    }

    /**
     * Same flow as downloadSelected, but over result.items with no selection filter. Its own "all"
     * key prefix keeps it from blocking, or being blocked by, a selected-items batch.
     */
    fun downloadAll(isAudio: Boolean, qualityCode: String) {
        val now = System.currentTimeMillis()
        val batchKey = "all:$isAudio:$qualityCode"
        if (now - (lastBatchStart[batchKey] ?: 0) < 5_000) return
        lastBatchStart[batchKey] = now

        val state = _state.value
        val result = state.result ?: return
        val subFolder = result.title.takeIf { it.isNotBlank() }

        viewModelScope.launch {
            for (item in result.items) {
                if (findDuplicate(item.videoId, item.title, subFolder) != null) continue
                history.persist(
                    ytUrl = result.url, videoID = item.videoId, title = item.title,
                    format = if (isAudio) "audio" else "video", quality = qualityCode,
                    subFolder = subFolder, playlistUrl = result.url, playlistTitle = result.title,
                )
                enqueuePlaylistItem(item, isAudio, qualityCode, subFolder, result.items.indexOf(item) + 1)
            }
        }
    }

    // Debounce — evita enfileirar duplicado ao spammar o botão
    // "Baixar". Janela de 3s.
    private val recentEnqueue: MutableMap<String, Long> = mutableMapOf()
    /**
     * Holds the last accepted start time per batch key, checked against a 5 s window.
     */
    private val lastBatchStart: MutableMap<String, Long> = mutableMapOf()

    fun downloadItem(item: PlaylistItem, isAudio: Boolean, qualityCode: String) {
        // Per video, format and quality, with a 3 s window, so the same video in another quality
        // is not held back.
        val key = "${item.videoId}:$isAudio:$qualityCode"
        val now = System.currentTimeMillis()
        if (now - (recentEnqueue[key] ?: 0) < 3000) return
        recentEnqueue[key] = now

        val state = _state.value
        val result = state.result ?: return
        val subFolder = result.title.takeIf { it.isNotBlank() }
        // The position is 1-based, or 0 when the list is empty or the video is absent. Example:
        // the third item gives index 2, plus 1, which is 3.
        val playlistIndex = if (result.items.isNotEmpty()) {
            result.items.indexOfFirst { it.videoId == item.videoId }.let { if (it >= 0) it + 1 else 0 }
        } else 0

        viewModelScope.launch {
            // Verificação de BACKLOG — se este vídeo já está enfileirado
            // (status pending/active), ignora. Não pergunta ao usuário —
            // já está na fila, ninguém precisa ser perguntado de novo.
            val pending = graph.settings.downloadRecords.first()
            // Takes the 11-character id from a v= query parameter. For example,
            // "watch?v=abcdefghijk&t=5" yields "abcdefghijk". URLs without that parameter never
            // match.
            val inBacklog = pending.any { rec ->
                rec.status in setOf("pending", "active") &&
                    Regex("""[?&]v=([a-zA-Z0-9_-]{11})""").find(rec.ytUrl)?.groupValues?.getOrNull(1) == item.videoId
            }
            // An item already pending or active is ignored, with no alert and no state change.
            if (inBacklog) return@launch

            val existing = findDuplicate(item.videoId, item.title, subFolder)

            // Duplicado em histórico/banco → mostra alerta confirmação
            if (existing != null) {
                // The alert carries format, quality and the matched entry, which confirm and link
                // need later.
                _state.update {
                    it.copy(
                        duplicateAlert = DuplicateAlert(
                            videoId = item.videoId,
                            title = item.title,
                            isAudio = isAudio,
                            qualityCode = qualityCode,
                            existingEntry = existing,
                        )
                    )
                }
                return@launch
            }

            enqueuePlaylistItem(item, isAudio, qualityCode, subFolder, playlistIndex)
        }
    }

    /** Checa múltiplos estágios de duplicata sequencialmente.
     *
     * ORDEM IMPORTA: histórico → disco (IO em Dispatchers.IO).
     *
     * @param subFolder opcional — repassado à varredura do disco. */
    private suspend fun findDuplicate(
        videoId: String,
        title: String,
        subFolder: String? = null,
    ): HistoryEntry? {
        // Estágio A — videoId já presente no histórico.
        if (historyStore.containsVideoId(videoId)) {
            // Stage A returns the first stored entry with the same id.
            return historyStore.loadAll().firstOrNull { it.videoId == videoId }
        }
        // Estágio B — busca por ytUrl no histórico.
        historyStore.findByYtUrl(videoId)?.let { return it }

        // Estágio C — título parecido no histórico.
        historyStore.findSimilarTitle(title)?.let { return it }

        // Estágio D — varredura do disco, em Dispatchers.IO pra nao travar UI.
        return withContext(Dispatchers.IO) {
            // Reached only when stages A to C find nothing.
            findDuplicateOnIo(subFolder, title, videoId)
        }
    }

    fun confirmDuplicateDownload() {
        // Without a pending alert there is nothing to confirm.
        val alert = _state.value.duplicateAlert ?: return
        // If the result is gone, only the alert is cleared.
        val result = _state.value.result ?: run {
            _state.update { it.copy(duplicateAlert = null) }
            return
        }
        // Cleared before launching, so the dialog closes immediately.
        _state.update { it.copy(duplicateAlert = null) }
        viewModelScope.launch {
            val state = _state.value
            // If the alerted video is part of the selection, the whole selection is re-downloaded
            // without duplicate checks; otherwise only that item is. Each one is enqueued with
            // index 0.
            val songs = if (alert.videoId in state.selected) state.items.filter { it.videoId in state.selected }
                        else listOf(state.items.first { it.videoId == alert.videoId })
            for (item in songs) {
                history.persist(
                    ytUrl = result.url, videoID = item.videoId, title = item.title,
                    format = if (alert.isAudio) "audio" else "video",
                    quality = alert.qualityCode,
                    subFolder = result.title.takeIf { it.isNotBlank() },
                    playlistUrl = result.url, playlistTitle = result.title,
                )
                enqueuePlaylistItem(item, alert.isAudio, alert.qualityCode,
                    result.title.takeIf { it.isNotBlank() }, 0)
            }
        }
    }

    /**
     * Resets the alert together with its detail fields.
     */
    fun dismissDuplicateAlert() {
        _state.update {
            it.copy(
                duplicateAlert = null,
                showDuplicateDetails = false,
                duplicateDetails = null,
            )
        }
    }

    /**
     * Liga o vídeo conflitante ao registro existente do histórico.
     */
    fun linkExistingEntryToThis() {
        val alert = _state.value.duplicateAlert ?: return
        val existing = alert.existingEntry ?: return
        // An entry with a blank local path leaves the alert open and changes nothing.
        if (existing.localPath.isBlank()) return
        viewModelScope.launch {
            try {
                // The existing entry is kept but re-pointed at the current URL and video id,
                // keeping the old values when the new ones are blank.
                historyStore.upsert(
                    existing.copy(
                        ytUrl = _state.value.result?.url?.ifBlank { existing.ytUrl } ?: existing.ytUrl,
                        videoId = alert.videoId.ifBlank { existing.videoId },
                    )
                )
                // On success the alert closes and a confirmation message is shown.
                _state.update {
                    it.copy(
                        duplicateAlert = null,
                        linkMessage = "Registrado em vínculo com o item existente.",
                    )
                }
            } catch (e: Exception) {
                // On any exception the alert still closes, and the error carries the exception
                // message.
                _state.update {
                    it.copy(
                        duplicateAlert = null,
                        error = "Falha ao criar vínculo: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Called once the link message has been shown.
     */
    fun clearLinkMessage() {
        _state.update { it.copy(linkMessage = null) }
    }
}
