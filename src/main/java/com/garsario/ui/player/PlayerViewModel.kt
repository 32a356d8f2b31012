/*
 * Connects to MediaPlaybackService through an asynchronously built media3 MediaController and
 * mirrors the controller's playback into one PlayerUiState flow for the UI. Play requests made
 * before the controller is ready are held and replayed once the connection completes. A
 * Player.Listener, together with a 500 ms position poller that runs only while playing, pushes
 * controller changes into the state. queueEntries keeps the HistoryEntry list behind the current
 * media items so each item can be mapped back to its entry. onCleared detaches the listener and
 * releases the controller future.
 */
package com.garsario.ui.player

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.garsario.core.FileLog
import com.garsario.core.model.HistoryEntry
import com.garsario.work.MediaPlaybackService
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(PlayerUiState())
    val state = _state.asStateFlow()

    private var ctrlFuture: ListenableFuture<MediaController>? = null
    private var ctrl: MediaController? = null
    private var posJob: Job? = null
    /**
     * Holds only the most recent request, so a second play before connection replaces the first
     * rather than queueing after it.
     */
    private var pendingPlay: Pair<List<HistoryEntry>, Int>? = null
    private var connectAttempts = 0
    private var queueEntries: List<HistoryEntry> = emptyList()

    private fun connect() {
        val token = SessionToken(
            getApplication(),
            ComponentName(getApplication(), MediaPlaybackService::class.java)
        )
        val f = MediaController.Builder(getApplication(), token).buildAsync()
        ctrlFuture = f
        // The executor runs the callback directly on whichever thread completes the future.
        f.addListener({
            val c = runCatching { f.get() }.getOrNull()
            if (c == null) {
                // تعذُّر الاتصال بالخدمة — أعِد المحاولة برفقٍ ثم أبلغ المستخدم
                if (connectAttempts < 3) {
                    // Retry delays grow as 500, 1000 and 1500 ms, so the service is tried four
                    // times in all before the error message is set.
                    connectAttempts++
                    viewModelScope.launch { delay(500L * connectAttempts); connect() }
                } else {
                    _state.update { it.copy(
                        error = "تعذّر الاتصال بمشغّل الوسائط") }
                }
                return@addListener
            }
            // Resetting the counter lets any later connect start again with the full number of
            // retries.
            connectAttempts = 0
            ctrl = c
            c.addListener(listener)
            // A controller that has no known duration reports a negative value, which is clamped
            // to 0 here.
            _state.update {
                it.copy(isConnected = true, isPlaying = c.isPlaying,
                    hasMedia = c.currentMediaItem != null,
                    title = c.currentMediaItem?.mediaMetadata?.title?.toString() ?: "",
                    durationMs = c.duration.coerceAtLeast(0))
            }
            if (c.isPlaying) startPoller()
            // playQueue clears pendingPlay itself, so this replay runs only once.
            pendingPlay?.let { (entries, index) -> playQueue(entries, index) }
        }, { it.run() })
    }

    fun play(entry: HistoryEntry) {
        playQueue(listOf(entry), 0)
    }

    fun playQueue(entries: List<HistoryEntry>, startIndex: Int = 0) {
        if (entries.isEmpty()) return
        val c = ctrl ?: run {
            pendingPlay = entries to startIndex    // عند الاتصال بالخدمة
            return
        }
        pendingPlay = null
        queueEntries = entries
        // Clamps an out-of-range index: with 3 entries, 5 becomes 2 and -1 becomes 0.
        val start = startIndex.coerceIn(entries.indices)
        val items = entries.map { e ->
            MediaItem.Builder()
                .setUri(e.localPath.toUri())
                .setMediaId(e.localPath)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(e.title).build())
                .build()
        }
        // The queue always starts at 0 ms of the chosen item.
        c.setMediaItems(items, start, 0L)
        c.prepare()
        c.play()
        val first = entries[start]
        _state.update {
            it.copy(hasMedia = true, title = first.title,
                isAudio = first.isAudio, currentPath = first.localPath, error = null)
        }
        // Must run after setMediaItems so the controller already reports the new index and
        // neighbours.
        updateQueuePosition()
    }

    fun next() { ctrl?.let { if (it.hasNextMediaItem())     it.seekToNext() } }
    fun previous() { ctrl?.let { if (it.hasPreviousMediaItem()) it.seekToPrevious() } }

    private fun updateQueuePosition() {
        val c = ctrl ?: return
        _state.update {
            it.copy(queueSize = queueEntries.size,
                queueIndex = c.currentMediaItemIndex.coerceAtLeast(0),
                hasNext = c.hasNextMediaItem(),
                hasPrevious = c.hasPreviousMediaItem())
        }
    }

    fun togglePlayPause() {
        val c = ctrl ?: return
        if (c.isPlaying) c.pause() else c.play()
    }

    fun seekTo(ms: Long)   { ctrl?.seekTo(ms) }
    /**
     * Resets every field to its default except isConnected, since the controller link itself stays
     * open.
     */
    fun stop() { ctrl?.stop(); posJob?.cancel(); queueEntries = emptyList(); _state.update { PlayerUiState(isConnected = it.isConnected) } }
    fun clearError()       = _state.update { it.copy(error = null) }

    /**
     * Jumps back 10 s and stops at 0, so from 4000 ms the seek goes to 0.
     */
    fun rewind()      { ctrl?.let { it.seekTo((it.currentPosition - 10_000).coerceAtLeast(0)) } }
    fun fastForward() {
        ctrl?.let {
            // An unknown duration (0 or less) becomes Long.MAX_VALUE so the jump is not capped;
            // with a 60 000 ms item at 55 000 ms, the seek goes to 60 000.
            val d = it.duration.takeIf { d -> d > 0 } ?: Long.MAX_VALUE
            it.seekTo((it.currentPosition + 10_000).coerceAtMost(d))
        }
    }
    fun controller(): MediaController? = ctrl

    private fun startPoller() {
        // Cancelling first keeps a single poller running even if playback starts twice.
        posJob?.cancel()
        posJob = viewModelScope.launch {
            while (isActive) {
                _state.update { it.copy(positionMs = ctrl?.currentPosition?.coerceAtLeast(0) ?: 0) }
                delay(500)
            }
        }
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            // Items are matched back to entries by mediaId, which is set to localPath. If paths
            // repeat, the first match wins. An item with no match leaves isAudio and currentPath
            // unchanged.
            queueEntries.firstOrNull { it.localPath == item?.mediaId }?.let { entry ->
                _state.update {
                    it.copy(
                        isAudio = entry.isAudio,
                        currentPath = entry.localPath,
                    )
                }
            }
            // The new item can have a different length, so the duration is re-read on every
            // transition.
            _state.update { it.copy(durationMs = ctrl?.duration?.coerceAtLeast(0) ?: 0) }
            updateQueuePosition()
        }

        override fun onIsPlayingChanged(v: Boolean) {
            _state.update { it.copy(isPlaying = v) }
            // While paused, positionMs changes only through onPositionDiscontinuity and the ENDED
            // reset.
            if (v) startPoller() else posJob?.cancel()
        }
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Seeks and jumps between items update the position at once instead of waiting up to
            // 500 ms for the next poll.
            _state.update { it.copy(positionMs = newPosition.positionMs.coerceAtLeast(0)) }
        }
        override fun onMediaMetadataChanged(m: MediaMetadata) {
            val t = m.title?.toString() ?: ""
            // hasMedia follows the title, so metadata with a blank title marks the player as
            // having no media.
            _state.update { it.copy(hasMedia = t.isNotBlank(), title = t) }
        }
        override fun onPlaybackStateChanged(s: Int) {
            if (s == Player.STATE_READY)
                _state.update { it.copy(durationMs = ctrl?.duration?.coerceAtLeast(0) ?: 0) }
            // On completion the reported position returns to 0 and isPlaying is cleared.
            if (s == Player.STATE_ENDED) _state.update { it.copy(isPlaying = false, positionMs = 0) }
        }
        // The failure is logged and shown to the user, and playback is marked as stopped.
        override fun onPlayerError(error: PlaybackException) {
            FileLog.e("Player", "فشل تشغيل الملف", error)
            _state.update {
                it.copy(isPlaying = false, error = "تعذّر تشغيل الملف — قد يكون محذوفاً أو منقولاً")
            }
        }
    }

    init { connect() }

    /**
     * releaseFuture also releases a controller that was already built from the future.
     */
    override fun onCleared() { posJob?.cancel(); ctrl?.removeListener(listener); ctrlFuture?.let { MediaController.releaseFuture(it) } }

    private fun String.toUri(): Uri = if (startsWith("content://")) Uri.parse(this) else Uri.fromFile(File(this))
}
