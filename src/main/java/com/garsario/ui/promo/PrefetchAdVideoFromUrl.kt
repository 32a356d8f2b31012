/*
 * Resolves a video link to a playable stream and warms the stream's first bytes in the ad media
 * cache; each failed step just returns.
 */
package com.garsario.ui.promo

import android.content.Context
import com.garsario.AppGraph
import com.garsario.core.ytdlp.YtDlpManager
import com.garsario.data.repo.extractYoutubeVideoId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves [url] then prefetches the promo stream prefix. */
internal suspend fun prefetchAdVideoFromUrl(url: String, adGraph: AppGraph, ctx: Context) {
    val videoId = extractYoutubeVideoId(url) ?: return
    val streamUrl = withContext(Dispatchers.IO) {
        // Errors from the stream lookup become null and end the prefetch without throwing.
        runCatching { YtDlpManager(ctx).getStreamUrls(videoId, isAudio = false, qualityCode = "360") }
            .getOrNull()?.first
    } ?: return
    prefetchAdVideoPrefix(adGraph.adMediaCache, streamUrl, videoId)
}
