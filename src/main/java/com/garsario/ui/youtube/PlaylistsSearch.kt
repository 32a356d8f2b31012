package com.garsario.ui.youtube

import com.garsario.core.model.YtSearchItem

/** البحث عن قوائم التشغيل عبر InnerTube */
suspend fun playlistsSearch(model: YoutubeBrowseViewModel, q: String): List<YtSearchItem> {
    // Asks for at most 20 results, playlists only.
    return model.repo.searchVideos(q, 20, model.repo.INNERTUBE_FILTER_PLAYLISTS)
}
