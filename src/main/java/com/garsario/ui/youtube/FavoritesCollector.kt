/*
 * Collects each emitted favorites list and replaces the state's favorite id set with the video ids
 * it contains.
 */
package com.garsario.ui.youtube

import com.garsario.data.db.YoutubeFavoriteEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** يراقب تحديث المفضلة ويُبقي مجموعة IDs المفضلة في الحالة. */
internal class FavoritesCollector(
    private val model: YoutubeViewModel,
) : FlowCollector<List<YoutubeFavoriteEntity>> {
    override suspend fun emit(value: List<YoutubeFavoriteEntity>) {
        // Duplicate video ids collapse into one set entry.
        val ids = value.map { it.videoId }.toSet()
        model._state.update { state -> state.copy(ytFavoriteIds = ids) }
    }
}
