package com.garsario.data.repo

import com.garsario.core.model.PlaylistItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * يجلب حجم فيديو واحد من قائمة التشغيل ويُبلّغ عنه فوراً.
 * يتحكم في التزامن عبر [semaphore].
 */
internal suspend fun YoutubeRepository.fetchPlaylistItemSize(
    semaphore: Semaphore,
    item: PlaylistItem,
    isAudio: Boolean,
    onItemSized: (index: Int, bytes: Long) -> Unit,
    index: Int,
) {
    // The shared permit caps how many size requests run at once across all items.
    semaphore.withPermit {
        val bytes = fetchYouTubeFileSize("https://www.youtube.com/watch?v=${item.videoId}", isAudio)
        // Non-positive sizes are not reported, so the callback may never fire for an item.
        if (bytes > 0L) onItemSized(index, bytes)
    }
}
