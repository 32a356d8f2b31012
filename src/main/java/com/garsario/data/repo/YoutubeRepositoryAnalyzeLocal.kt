/*
 * Builds the analysis result for a URL locally by trying three cases in order: channel link,
 * playlist link, then single video. A channel is mapped to its uploads playlist and listed like a
 * playlist. The playlist case lists the items and uses oEmbed only when the list title is blank.
 * The single-video case takes its title and owner from oEmbed and its size from yt-dlp or YouTube.
 * Every result carries exactly one quality, tagged by download type; only the video case fills in
 * a size, while list cases keep 0L.
 */
package com.garsario.data.repo

import com.garsario.core.FileLog
import com.garsario.core.model.DownloadType
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.YoutubeAnalyzeResponse
import com.garsario.core.model.YoutubeQuality

internal suspend fun YoutubeRepository.analyzeLocal(
    downloadType: DownloadType,
    url: String,
): YoutubeAnalyzeResponse {
    // Only AUDIO counts as audio; every other download type falls through to the 360 tag and
    // label.
    val isAudio  = downloadType == DownloadType.AUDIO
    val tagName  = if (isAudio) "audio" else "360"
    val tagLabel = if (isAudio) "MP3 — أقل مساحة" else "360p — أقل مساحة"

    // ── قناة → قائمة uploads الخاصة بها ──
    val channelId = if (isChannelUrl(url)) resolveChannelUploadsPlaylistId(url) else null
    if (isChannelUrl(url)) {
        // A null id means the channel could not be resolved, so this throws instead of letting the
        // channel URL fall into the playlist or video path.
        if (channelId == null) {
            throw Exception(
                "تعذّر جلب فيديوهات القناة — جرّب فتح القناة في المتصفح وانسخ رابط قائمة التشغيل مباشرةً"
            )
        }
        FileLog.i("YouTube", "رابط قناة → قائمة uploads: $channelId")
        val (uploadsTitle, sample) = fetchPlaylistItems(channelId)
        // Uses the first listed video for the thumbnail; an empty list gives an empty string.
        val thumb   = sample.firstOrNull()?.videoId?.let { "https://img.youtube.com/vi/$it/hqdefault.jpg" } ?: ""
        // عنوان قائمة uploads، وإن كان فارغاً فاسم القناة من الرابط
        return YoutubeAnalyzeResponse(
            title        = uploadsTitle.ifBlank { extractChannelName(url) },
            thumbnail    = thumb,
            type         = "playlist",
            items        = sample,
            channelName  = uploadsTitle.ifBlank { extractChannelName(url) },
            qualities    = listOf(YoutubeQuality(tagLabel, 0L, "", url, tagName)),
        )
    }

    val playlistId = extractPlaylistId(url)
    // The video id is read only when there is no playlist id, so a watch URL that also has a list
    // parameter is handled as a playlist.
    val videoId    = if (playlistId == null) extractVideoId(url) else null

    FileLog.i("YouTube", "analyzeLocal — videoId=$videoId playlistId=$playlistId isAudio=$isAudio")

    // ── قائمة تشغيل ────────────────────────────────────────────
    if (playlistId != null) {
        val (itemsTitle, items) = fetchPlaylistItems(playlistId)

        // ── fallback: إذا كان عنوان القائمة فارغاً، نجلب العنوان من oEmbed ─
        val oEmbedData = if (itemsTitle.isBlank()) fetchOEmbed(url) else null
        // Title falls back from list title to oEmbed title to a fixed label.
        val finalTitle = itemsTitle.ifBlank { oEmbedData?.first ?: "قائمة تشغيل" }

        // للقائمة كاملة → اسم المستخدم = صاحب القائمة من oEmbed
        val username = oEmbedData?.second ?: ""

        // Prefers the video named in the URL, so watch?v=X&list=Y shows X's thumbnail rather than
        // the first item's.
        val thumbVideoId = extractVideoId(url) ?: items.firstOrNull()?.videoId
        val thumb = thumbVideoId?.let { "https://img.youtube.com/vi/$it/hqdefault.jpg" } ?: ""

        return YoutubeAnalyzeResponse(
            title        = finalTitle,
            thumbnail    = thumb,
            type         = "playlist",
            channelName  = username,
            items        = items,
            qualities    = listOf(YoutubeQuality(tagLabel, 0L, "", url, tagName)),
        )
    }

    // ── فيديو واحد ─────────────────────────────────────────────
    // تنظيف URL — رابط watch بمعرّف الفيديو فقط
    val cleanUrl = if (videoId != null) "https://www.youtube.com/watch?v=$videoId" else url

    // ⚡ جلب العنوان واسم المستخدم معاً عبر oEmbed
    val oEmbedData = fetchOEmbed(cleanUrl)
    val title      = oEmbedData?.first  ?: "YouTube Video"
    val username   = oEmbedData?.second ?: ""
    val thumb      = if (videoId != null) "https://img.youtube.com/vi/$videoId/hqdefault.jpg" else ""

    // ① الحجم من yt-dlp إن كان جاهزاً
    val internalSize = ytDlp.getFileSizeIfReady(cleanUrl, isAudio).takeIf { it > 0L }
    // ② وإلا نجلبه من YouTube مباشرةً
    val fileSize = internalSize ?: fetchYouTubeFileSize(cleanUrl, isAudio)

    FileLog.i("YouTube", "حجم الملف المُحدَّد: $fileSize bytes (videoId=$videoId)")

    // Unlike the list cases, the quality here points to the cleaned watch URL.
    return YoutubeAnalyzeResponse(
        title        = title,
        thumbnail    = thumb,
        type         = "video",
        channelName  = username,
        qualities    = listOf(YoutubeQuality(tagLabel, fileSize, "", cleanUrl, tagName)),
    )
}
