package com.garsario.ui.promo

import com.garsario.AppGraph

/**
 * Warms the first bytes of [url] in the **shared** ad media cache.
 */
internal suspend fun prefetchAdMedia(adGraph: AppGraph, url: String) {
    // Writes into the shared cache, so the bytes it warms can also be read outside this overlay.
    prefetchAdVideoPrefix(adGraph.adMediaCache, url)
}
