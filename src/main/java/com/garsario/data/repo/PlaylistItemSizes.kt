package com.garsario.data.repo

import com.garsario.core.model.PlaylistItem
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * يُطلق طلبات جلب حجم لكل فيديو في القائمة بالتوازي مع ضبط الحد.
 */
internal suspend fun YoutubeRepository.fetchPlaylistItemSizes(
    items: List<PlaylistItem>,
    semaphore: Semaphore,
    isAudio: Boolean,
    onItemSized: (index: Int, bytes: Long) -> Unit,
) = coroutineScope {
    // coroutineScope returns only after every launched fetch finishes; a failure in one cancels
    // the others, and callbacks may arrive out of index order.
    items.forEachIndexed { i, item ->
        launch { fetchPlaylistItemSize(semaphore, item, isAudio, onItemSized, i) }
    }
}
