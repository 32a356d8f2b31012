package com.garsario.ui.promo

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How much of an ad video is fetched ahead: its first megabyte. */
private const val AD_PREFIX_BYTES = 1024L * 1024

/**
 * Writes the first bytes of [url] into [cache], under [videoId] when given (a YouTube stream's link changes, its
 * id does not), so the ad player reads them from there.
 */
internal suspend fun prefetchAdVideoPrefix(cache: Cache, url: String, videoId: String? = null) = withContext(Dispatchers.IO) {
    val source = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory()).createDataSource()
    CacheWriter(source, DataSpec.Builder().setUri(url).setLength(AD_PREFIX_BYTES).setKey(videoId).build(), null, null).cache()
}
