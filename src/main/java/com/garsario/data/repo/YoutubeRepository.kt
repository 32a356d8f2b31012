package com.garsario.data.repo

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.ItemType
import com.garsario.core.model.YtSearchItem
import com.garsario.core.remote.YoutubeApiClient
import com.garsario.data.prefs.SettingsStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * YouTube analysis and downloads. Each download is a WorkManager work tagged [DOWNLOAD_TAG] whose id is
 * its DownloadRecord's uuid; the records (settings) keep what a download needs to be resumed or retried.
 */
class YoutubeRepository(
    context: Context,
    private val api: YoutubeApiClient,
    val settings: SettingsStore,
) {
    private val appContext: Context = context.applicationContext

    private val http: HttpClient = HttpClient(Android) {
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 10_000
        }
    }

    /** InnerTube search filter ("params") that keeps playlists only. */
    val INNERTUBE_FILTER_PLAYLISTS = "EgIQAw%3D%3D"

    /** YouTube search through InnerTube: videos, channels and playlists, at most [maxResults]. */
    suspend fun searchVideos(query: String, maxResults: Int, params: String? = null): List<YtSearchItem> {
        val root = innertube("search", JSONObject().put("query", query).apply {
            if (params != null) put("params", URLDecoder.decode(params, "UTF-8"))
        })
        return mutableListOf<YtSearchItem>().also { collectSearchItems(root, it, maxResults) }
    }

    /** The videos of the playlist that [url] names (list=), following the page continuations. */
    suspend fun playlistItemsFromUrl(url: String): List<YtSearchItem> {
        val listId = extractYoutubePlaylistId(url) ?: return emptyList()
        val out = mutableListOf<YtSearchItem>()
        var page = innertube("browse", JSONObject().put("browseId", "VL$listId"))
        val tokens = mutableSetOf<String>()
        while (true) {
            collectSearchItems(page, out, Int.MAX_VALUE)
            val token = Regex("\"continuationCommand\":\\{\"token\":\"([^\"]+)\"").find(page.toString())
                ?.groupValues?.get(1)?.takeIf { tokens.add(it) } ?: break
            page = innertube("browse", JSONObject().put("continuation", token))
        }
        return out.distinctBy { it.videoId }
    }

    /** Title and author of a video page, from YouTube's oEmbed endpoint. */
    data class OEmbedInfo(val title: String, val authorName: String, val authorUrl: String)

    suspend fun fetchOEmbedInfo(url: String): OEmbedInfo {
        val o = JSONObject(get("https://www.youtube.com/oembed?format=json&url=" + URLEncoder.encode(url, "UTF-8")))
        return OEmbedInfo(o.optString("title"), o.optString("author_name"), o.optString("author_url"))
    }

    /** The channel id (UC…) of a channel URL: read from /channel/ URLs, else resolved by InnerTube. */
    suspend fun resolveChannelIdFromUrl(url: String): String? {
        Regex("/channel/(UC[a-zA-Z0-9_-]{22})").find(url)?.let { return it.groupValues[1] }
        return innertube("navigation/resolve_url", JSONObject().put("url", url))
            .optJSONObject("endpoint")?.optJSONObject("browseEndpoint")?.optString("browseId")
            ?.takeIf { it.startsWith("UC") }
    }

    /** The playlists on a channel's Playlists tab, as (playlist id, title). */
    suspend fun fetchChannelPlaylists(channelId: String): List<Pair<String, String>> {
        val root = innertube("browse", JSONObject().put("browseId", channelId).put("params", "EglwbGF5bGlzdHPyBgQKAkIA"))
        return mutableListOf<YtSearchItem>().also { collectSearchItems(root, it, Int.MAX_VALUE) }
            .filter { it.itemType == ItemType.PLAYLIST }.map { it.videoId to it.title }
    }

    /** One InnerTube call as the web client: [body] plus the client context. */
    private suspend fun innertube(endpoint: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        body.put("context", JSONObject().put("client", JSONObject()
            .put("clientName", "WEB").put("clientVersion", "2.20240726.00.00")))
        val resp = http.post("https://www.youtube.com/youtubei/v1/$endpoint?prettyPrint=false") {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) error("YouTube ${resp.status.value}")
        JSONObject(text)
    }

    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val resp = http.get(url)
        if (!resp.status.isSuccess()) error("YouTube ${resp.status.value}")
        resp.bodyAsText()
    }

    /** The download works, finished ones included. */
    fun downloadsFlow(): Flow<List<WorkInfo>> =
        WorkManager.getInstance(appContext).getWorkInfosByTagFlow(DOWNLOAD_TAG)

    /** The stored download records. */
    fun downloadRecordsFlow(): Flow<List<DownloadRecord>> = settings.downloadRecords

    /**
     * Watches the download works against their records for as long as [scope] lives: settles the
     * records of finished works and starts pending records while download slots are free.
     */
    fun startDownloadLifecycleWatcher(scope: CoroutineScope) {
        val inFlight = ConcurrentHashMap.newKeySet<String>()
        val processed = ConcurrentHashMap.newKeySet<String>()
        scope.launch {
            downloadsFlow().combine(downloadRecordsFlow(), ::pairWorkInfoAndRecords)
                .collect(DownloadStateCollector(this@YoutubeRepository, inFlight, scope, processed))
        }
    }

    /**
     * Starts the download of a pending record. The download work (DownloadWorker) comes with the YouTube
     * download job; until then this throws, and the watcher marks the record failed with the message.
     */
    internal suspend fun promoteRecord(rec: DownloadRecord) {
        throw UnsupportedOperationException("التنزيل غير متاح بعد: ${rec.title}")
    }

    /** Stops a download; its work id is its record's uuid. */
    fun cancelDownload(workId: java.util.UUID): androidx.work.Operation =
        WorkManager.getInstance(appContext).cancelWorkById(workId)

    /**
     * Starts a paused download again through [promoteRecord] (or marks it failed), under a new work id, since
     * an ended work's id can't be reused; the record moves to that id. Returns the new id.
     */
    suspend fun resumeDownload(record: DownloadRecord): java.util.UUID {
        val fresh = record.copy(uuid = java.util.UUID.randomUUID().toString(), status = "active", errorMsg = "")
        settings.replaceDownloadRecord(record.uuid, fresh)
        startDownloadOrMarkFailed(this, fresh, mutableSetOf())
        return java.util.UUID.fromString(fresh.uuid)
    }

    /** Starts a failed download again as [resumeDownload] does; promoteRecord reads the server and speed settings. */
    suspend fun retryDownload(record: DownloadRecord, apiUrl: String, speedKbps: Int) {
        resumeDownload(record)
    }

    companion object {
        const val DOWNLOAD_TAG = "yt_download"
    }
}
