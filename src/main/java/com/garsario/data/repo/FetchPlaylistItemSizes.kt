package com.garsario.data.repo

import com.garsario.core.model.PlaylistItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * قياس حجم كل فيديو في قائمة تشغيل بالتوازي، مع حد أقصى للمتزامن (6).
 *
 * يُستدعى من [YoutubeRepository.fetchPlaylistItemSizes].
 * يُرسل كل حجم يصل عبر [onItemSized] مع موضع العنصر في القائمة.
 */
internal suspend fun fetchPlaylistItemSizes(
    items: List<PlaylistItem>,
    repository: YoutubeRepository,
    isAudio: Boolean,
    onItemSized: (index: Int, bytes: Long) -> Unit
) {
    // At most six size lookups run at once; every item still gets its own coroutine, so a long
    // playlist queues on the permits.
    val sem = Semaphore(6)
    coroutineScope {
        items.mapIndexed { index, item ->
            async {
                sem.withPermit {
                    val bytes = repository.fetchYouTubeFileSize(item.videoId, isAudio)
                    // Null or non-positive sizes are dropped silently, and callbacks arrive in
                    // completion order, not list order.
                    if (bytes != null && bytes > 0L) onItemSized(index, bytes)
                }
            }
        }.awaitAll()
    }
}
