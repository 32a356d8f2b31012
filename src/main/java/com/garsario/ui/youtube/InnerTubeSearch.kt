/*
 * Forwards the query to the repo's searchVideos with a count of 40.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.YtSearchItem

/** يبحث عبر InnerTube */
suspend fun innerTubeSearch(model: YoutubeBrowseViewModel, q: String): List<YtSearchItem> {
    return model.repo.searchVideos(q, 40)
}
