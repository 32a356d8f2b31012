package com.garsario.data.repo

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.DownloadType
import com.garsario.core.model.ItemType
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.SilenceMode
import com.garsario.core.model.YoutubeAnalyzeRequest
import com.garsario.core.model.YoutubeAnalyzeResponse
import com.garsario.core.model.YoutubeQuality
import com.garsario.core.model.YtSearchItem
import com.garsario.core.remote.RemoteKeys
import com.garsario.core.remote.YoutubeApiClient
import com.garsario.core.ytdlp.YtDlpManager
import com.garsario.work.DownloadWorker
import com.garsario.data.prefs.SettingsStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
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

    /** The yt-dlp runner that [analyzeLocal] asks for sizes. */
    val ytDlp: YtDlpManager = YtDlpManager(appContext)

    /** InnerTube search filter ("params") that keeps playlists only. */
    val INNERTUBE_FILTER_PLAYLISTS = "EgIQAw%3D%3D"

    /** YouTube search through InnerTube: videos, channels and playlists, at most [maxResults]. */
    suspend fun searchVideos(query: String, maxResults: Int, params: String? = null): List<YtSearchItem> {
        val root = innertube("search", JSONObject().put("query", query).apply {
            if (params != null) put("params", URLDecoder.decode(params, "UTF-8"))
        })
        return mutableListOf<YtSearchItem>().also { collectSearchItems(root, it, maxResults) }
    }

    suspend fun search(query: String): List<YtSearchItem> = searchVideos(query, 40)

    suspend fun searchPlaylists(query: String): List<YtSearchItem> = searchVideos(query, 20, INNERTUBE_FILTER_PLAYLISTS)

    /** The videos of the playlist that [url] names (list=), following the page continuations. */
    suspend fun playlistItemsFromUrl(url: String): List<YtSearchItem> {
        val listId = extractYoutubePlaylistId(url) ?: return emptyList()
        return browsePlaylist(listId).second
    }

    /** Title and videos of playlist [listId] (an uploads list UU… included). */
    private suspend fun browsePlaylist(listId: String): Pair<String, List<YtSearchItem>> {
        val out = mutableListOf<YtSearchItem>()
        var page = innertube("browse", JSONObject().put("browseId", "VL$listId"))
        val title = page.optJSONObject("metadata")?.optJSONObject("playlistMetadataRenderer")?.optString("title").orEmpty()
        val tokens = mutableSetOf<String>()
        while (true) {
            collectSearchItems(page, out, Int.MAX_VALUE)
            val token = Regex("\"continuationCommand\":\\{\"token\":\"([^\"]+)\"").find(page.toString())
                ?.groupValues?.get(1)?.takeIf { tokens.add(it) } ?: break
            page = innertube("browse", JSONObject().put("continuation", token))
        }
        return title to out.filter { it.itemType == ItemType.VIDEO }.distinctBy { it.videoId }
    }

    /** Title and items of playlist [playlistId]. */
    suspend fun fetchPlaylistItems(playlistId: String): Pair<String, List<PlaylistItem>> =
        browsePlaylist(playlistId).let { (title, items) -> title to items.map { it.toPlaylistItem() } }

    suspend fun getPlaylistItems(url: String): List<PlaylistItem> =
        playlistItemsFromUrl(url).map { it.toPlaylistItem() }

    private fun YtSearchItem.toPlaylistItem() =
        PlaylistItem(videoId, title, thumbnailUrl, durationStr, parseDurationStr(durationStr))

    /** The video a watch / short / youtu.be link names, with its title and channel from oEmbed. */
    suspend fun videoItemFromUrl(url: String): YtSearchItem? {
        val id = extractYoutubeVideoId(url) ?: return null
        val o = fetchOEmbedInfo("https://www.youtube.com/watch?v=$id")
        return YtSearchItem(id, o.title, "https://i.ytimg.com/vi/$id/hqdefault.jpg", "", o.authorName)
    }

    /** (title, author) of a video or playlist page, null when oEmbed doesn't know it. */
    suspend fun fetchOEmbed(url: String): Pair<String, String>? =
        runCatching { fetchOEmbedInfo(url) }.getOrNull()?.let { it.title to it.authorName }

    fun isChannelUrl(url: String): Boolean =
        !url.contains("list=") && Regex("/(channel/UC[\\w-]+|@[\\w.-]+|c/[\\w.-]+|user/[\\w.-]+)").containsMatchIn(url)

    /** The uploads playlist (UU…) of a channel link. */
    suspend fun resolveChannelUploadsPlaylistId(url: String): String? =
        resolveChannelIdFromUrl(url)?.let { "UU" + it.removePrefix("UC") }

    /** The @handle or last path part of a channel link. */
    fun extractChannelName(url: String): String =
        url.substringBefore('?').trimEnd('/').substringAfterLast('/').removePrefix("@")

    fun extractPlaylistId(url: String): String? = extractYoutubePlaylistId(url)

    fun extractVideoId(url: String): String? = extractYoutubeVideoId(url)

    /** Title and author of a video page, from YouTube's oEmbed endpoint. */
    data class OEmbedInfo(val title: String, val authorName: String, val authorUrl: String)

    suspend fun fetchOEmbedInfo(url: String): OEmbedInfo {
        val o = JSONObject(get("${RemoteKeys.youtubeBaseUrl}/oembed?format=json&url=" + URLEncoder.encode(url, "UTF-8")))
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

    // ── Analysis ────────────────────────────────────────────────────────────

    /**
     * Analyzes a video, playlist or channel link through the analysis server at [apiUrl], or here
     * ([analyzeLocal]) when no server is set. Throws with the server's message when it refuses.
     */
    suspend fun analyze(
        apiUrl: String, url: String, type: DownloadType, speed: PlaybackSpeed, silenceMode: SilenceMode,
    ): YoutubeAnalyzeResponse {
        if (apiUrl.isBlank()) return analyzeLocal(type, url)
        val kind = if (type == DownloadType.AUDIO) "audio" else "video"
        return api.analyze(apiUrl, YoutubeAnalyzeRequest(url.trim(), kind, "none", speed.value, silenceMode.name))
    }

    /**
     * The quality of one video ([input]: id or link) to download: from the analysis server when [apiBase] is set
     * (its /fetch link), else the stream links of the InnerTube player. Null when the video has none.
     */
    suspend fun analyzeForDownload(apiBase: String, input: String, isAudio: Boolean, requestedQuality: String): YoutubeQuality? {
        val videoId = if (input.length == 11) input else extractYoutubeVideoId(input)
        val watchUrl = videoId?.let { "https://www.youtube.com/watch?v=$it" } ?: input
        if (apiBase.isNotBlank()) {
            val type = if (isAudio) DownloadType.AUDIO else DownloadType.VIDEO
            val qualities = analyze(apiBase, watchUrl, type, PlaybackSpeed.NORMAL, SilenceMode.DISABLED).qualities
            val q = qualities.firstOrNull { it.qualityCode == requestedQuality }
                ?: qualities.firstOrNull { it.qualityCode.startsWith("audio") == isAudio }
                ?: return null
            val size = q.estimatedSize.takeIf { it > 0 } ?: q.downloadUrl.takeIf { it.isNotBlank() }?.let { api.fetchLength(it) } ?: 0L
            return q.copy(estimatedSize = size)
        }
        videoId ?: return null
        val formats = playerFormats(videoId)
        val audio = formats.filter { it.mime.startsWith("audio/") }.maxByOrNull { it.bitrate }
        if (isAudio) return audio?.let { YoutubeQuality("audio", it.length, "", watchUrl, requestedQuality, it.url) }
        val height = requestedQuality.filter { it.isDigit() }.toIntOrNull() ?: 360
        val video = formats.filter { it.mime.startsWith("video/") && it.height <= height }.maxByOrNull { it.height * 2 + if (it.muxed) 1 else 0 }
            ?: return null
        val audioUrl = if (video.muxed) "" else audio?.url.orEmpty()
        return YoutubeQuality("${video.height}p", video.length + if (video.muxed) 0 else audio?.length ?: 0, "", watchUrl,
            requestedQuality, video.url, audioUrl)
    }

    // ── Sizes ───────────────────────────────────────────────────────────────

    /** Sizes by quality code ("360", "720", …, "audio") and "_dur" (seconds) from Piped's streams of [videoId]. */
    suspend fun fetchAllSizesFromPiped(videoId: String): Map<String, Long> = runCatching {
        val o = JSONObject(get("${RemoteKeys.pipedApiUrl}/streams/$videoId"))
        val out = mutableMapOf("_dur" to o.optLong("duration"))
        o.optJSONArray("videoStreams").forEachObject { v ->
            val code = v.optString("quality").filter { it.isDigit() }
            if (code.isNotEmpty()) out[code] = maxOf(out[code] ?: 0L, v.optLong("contentLength"))
        }
        o.optJSONArray("audioStreams").forEachObject { a -> out["audio"] = maxOf(out["audio"] ?: 0L, a.optLong("contentLength")) }
        out.toMap()
    }.getOrDefault(emptyMap())

    /** The same sizes from the InnerTube player's formats (video-only ones with the best audio added). */
    suspend fun fetchAllFileSizesFromInnerTube(videoId: String): Map<String, Long> = runCatching {
        val formats = playerFormats(videoId)
        val audio = formats.filter { it.mime.startsWith("audio/") }.maxOfOrNull { it.length } ?: 0L
        val out = mutableMapOf("_dur" to (formats.maxOfOrNull { it.durationMs } ?: 0L) / 1000L, "audio" to audio)
        formats.filter { it.mime.startsWith("video/") && it.height > 0 }.forEach { f ->
            out["${f.height}"] = maxOf(out["${f.height}"] ?: 0L, f.length + if (f.muxed) 0L else audio)
        }
        out.toMap()
    }.getOrDefault(emptyMap())

    /** Bytes of one video ([urlOrId]) as audio or at 360p; 0 when unknown. */
    suspend fun fetchYouTubeFileSize(urlOrId: String, isAudio: Boolean): Long {
        val id = (if (urlOrId.length == 11) urlOrId else extractYoutubeVideoId(urlOrId)) ?: return 0L
        return fetchAllFileSizesFromInnerTube(id)[if (isAudio) "audio" else "360"] ?: 0L
    }

    /** Sizes of each playlist item, reported as they arrive. */
    suspend fun fetchPlaylistItemSizes(items: List<PlaylistItem>, isAudio: Boolean, onItemSized: (Int, Long) -> Unit) =
        fetchPlaylistItemSizes(items, this, isAudio, onItemSized)

    private class Format(val url: String, val mime: String, val height: Int, val length: Long, val bitrate: Int,
        val durationMs: Long, val muxed: Boolean)

    /** The stream formats of [videoId] from the InnerTube player, asking each client in turn until one answers. */
    private suspend fun playerFormats(videoId: String): List<Format> {
        for (c in PLAYER_CLIENTS) {
            val root = runCatching { innertube("player", JSONObject().put("videoId", videoId), c) }.getOrNull() ?: continue
            val sd = root.optJSONObject("streamingData") ?: continue
            val out = mutableListOf<Format>()
            for ((key, muxed) in listOf("formats" to true, "adaptiveFormats" to false)) sd.optJSONArray(key).forEachObject { f ->
                val url = f.optString("url").takeIf { it.startsWith("http") } ?: return@forEachObject
                out += Format(url, f.optString("mimeType"), f.optInt("height"), f.optString("contentLength").toLongOrNull() ?: 0L,
                    f.optInt("bitrate"), f.optString("approxDurationMs").toLongOrNull() ?: 0L, muxed)
            }
            if (out.isNotEmpty()) return out
        }
        return emptyList()
    }

    private inline fun JSONArray?.forEachObject(block: (JSONObject) -> Unit) {
        if (this != null) for (i in 0 until length()) optJSONObject(i)?.let(block)
    }

    /** One InnerTube call as the web client: [body] plus the client context. */
    private suspend fun innertube(endpoint: String, body: JSONObject, client: YtClient = WEB_CLIENT): JSONObject = withContext(Dispatchers.IO) {
        body.put("context", JSONObject().put("client", JSONObject(client.body)))
        val resp = http.post("${RemoteKeys.youtubeBaseUrl}/youtubei/v1/$endpoint?prettyPrint=false") {
            contentType(ContentType.Application.Json)
            header("User-Agent", client.ua)
            header("X-YouTube-Client-Name", client.id)
            header("X-YouTube-Client-Version", client.version)
            if (client.referer.isNotEmpty()) header("Referer", client.referer)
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
     * Queues a DownloadWorker for [quality] under a fresh id and returns it; the caller keeps a DownloadRecord
     * with that id. [maxDownloadSpeedKbps] caps the speed (0: none).
     */
    fun enqueueDownload(
        quality: YoutubeQuality?, title: String, subFolder: String?, isAudio: Boolean, bitrateKbps: Int,
        speed: Float, silenceMode: String, notificationId: Int, maxDownloadSpeedKbps: Int,
        playlistIndex: Int = 0, batchAnchorMs: Long = 0L,
    ): UUID = UUID.randomUUID().also {
        enqueueWork(it, quality ?: YoutubeQuality(""), title, subFolder.orEmpty(), isAudio, notificationId, maxDownloadSpeedKbps, playlistIndex)
    }

    private fun enqueueWork(
        id: UUID, q: YoutubeQuality, title: String, subFolder: String, isAudio: Boolean, notifId: Int, limitKbps: Int, playlistIndex: Int,
    ) {
        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setId(id)
            .addTag(DOWNLOAD_TAG)
            .setInputData(workDataOf(
                DownloadWorker.KEY_DOWNLOAD_URL to q.downloadUrl, DownloadWorker.KEY_DIRECT_URL to q.directUrl,
                DownloadWorker.KEY_DIRECT_AUDIO_URL to q.directAudioUrl, DownloadWorker.KEY_YOUTUBE_URL to q.youtubeUrl,
                DownloadWorker.KEY_QUALITY to q.qualityCode, DownloadWorker.KEY_TITLE to title,
                DownloadWorker.KEY_SUB_FOLDER to subFolder, DownloadWorker.KEY_IS_AUDIO to isAudio,
                DownloadWorker.KEY_NOTIF_ID to notifId, DownloadWorker.KEY_SPEED_KBPS to limitKbps,
                DownloadWorker.KEY_PLAYLIST_INDEX to playlistIndex,
            ))
            .build()
        WorkManager.getInstance(appContext).enqueue(request)
    }

    /**
     * Starts the download of [rec] (a pending, paused or failed record) as a DownloadWorker whose id is the record's
     * uuid: finds its quality through the analysis server at [apiUrl] (the setting by default) and marks it active.
     * Throws when the quality can't be had; the watcher then marks the record failed with the message.
     */
    internal suspend fun promoteRecord(rec: DownloadRecord, apiUrl: String? = null, limitKbps: Int? = null) {
        val base = apiUrl ?: settings.youtubeApiUrl.first().trim()
        val quality = analyzeForDownload(base, rec.ytUrl, rec.isAudio, rec.qualityCode)
            ?: throw Exception("لا توجد جودة متاحة: ${rec.title}")
        val notifId = rec.notifId.takeIf { it > 0 } ?: com.garsario.work.Notifications.freshDownloadNotifId()
        settings.saveDownloadRecord(rec.copy(status = "active", errorMsg = "", notifId = notifId))
        enqueueWork(UUID.fromString(rec.uuid), quality, rec.title, rec.subFolder, rec.isAudio, notifId,
            limitKbps ?: settings.downloadSpeedKbps.first(), rec.playlistIndex)
    }

    fun cancelDownload(workId: UUID): Operation = WorkManager.getInstance(appContext).cancelWorkById(workId)

    /** Starts a paused record again under a new id (its record moves to it) and returns the id. */
    suspend fun resumeDownload(record: DownloadRecord): UUID = restart(record, null, null)

    /** Starts a failed record again under a new id, through the analysis server at [apiUrl], capped at [limitKb]. */
    suspend fun retryDownload(record: DownloadRecord, apiUrl: String, limitKb: Int) {
        restart(record, apiUrl, limitKb)
    }

    /** Moves [record] to a fresh id and promotes it; a record that can't start is marked failed with the reason. */
    private suspend fun restart(record: DownloadRecord, apiUrl: String?, limitKb: Int?): UUID {
        val id = UUID.randomUUID()
        val moved = record.copy(uuid = id.toString(), status = "active", errorMsg = "")
        settings.replaceDownloadRecord(record.uuid, moved)
        try {
            promoteRecord(moved, apiUrl, limitKb)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            settings.updateDownloadRecord(moved.uuid, "failed", e.message ?: "فشل التنزيل")
        }
        return id
    }

    companion object {
        const val DOWNLOAD_TAG = "yt_download"

        private val WEB_CLIENT = YtClient("WEB", "1", "2.20240726.00.00",
            """{"clientName":"WEB","clientVersion":"2.20240726.00.00"}""", "Mozilla/5.0", "https://www.youtube.com/")

        /** The clients the player is asked as, in order. */
        private val PLAYER_CLIENTS = listOf(
            YtClient("ANDROID", "3", "19.09.37",
                """{"clientName":"ANDROID","clientVersion":"19.09.37","androidSdkVersion":30}""",
                "com.google.android.youtube/19.09.37 (Linux; U; Android 11) gzip"),
            WEB_CLIENT,
        )
    }
}
