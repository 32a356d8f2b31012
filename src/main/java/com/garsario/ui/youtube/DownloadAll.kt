package com.garsario.ui.youtube

import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.YtSearchItem
import kotlinx.coroutines.flow.first

/** إضافة جميع العناصر إلى قائمة انتظار التحميل */
suspend fun downloadAll(
    isAudio      : Boolean,
    qualityCode  : String,
    model        : YoutubeBrowseViewModel,
    items        : List<YtSearchItem>,
    playlistTitle: String?,
) {
    // Audio falls back to "audio32" when the given code is not an audio code, so a video quality
    // never reaches an audio record.
    val code = if (isAudio) {
        if (qualityCode.startsWith("audio")) qualityCode else "audio32"
    } else qualityCode

    // — جلب معرّفات المقاطع المعلّقة/النشطة مسبقاً لمنع التكرار —
    val existing = model.graph.settings.downloadRecords.first()
    // Only pending and active records count; an 11-character video id is pulled from each stored
    // URL, and records with no match are ignored.
    val queuedIds = existing
        .filter { it.status == "pending" || it.status == "active" }
        .mapNotNull { record ->
            Regex("[?&]v=([a-zA-Z0-9_-]{11})").find(record.ytUrl)?.groupValues?.getOrNull(1)
        }.toSet()
    // Items already queued are skipped, so calling this twice does not queue duplicates.
    val toDownload = items.filter { it.videoId !in queuedIds }

    // Nothing is saved and no status message is shown when every item is already queued.
    if (toDownload.isEmpty()) return

    // — إنشاء DownloadRecords جديدة بـ status="pending" —
    // طابع زمني مشترك لكل عناصر الدفعة
    val batchAnchorMs = System.currentTimeMillis()
    // Queue positions start at 1 in list order, so three items get positions 1, 2 and 3.
    val pendingRecords = toDownload.mapIndexed { i, item ->
        DownloadRecord(
            uuid            = java.util.UUID.randomUUID().toString(),
            title           = item.title,
            ytUrl           = "https://www.youtube.com/watch?v=${item.videoId}",
            qualityCode     = code,
            isAudio         = isAudio,
            bitrateKbps     = 0,
            1.0f,
            silenceMode     = "DISABLED",
            subFolder       = playlistTitle ?: "",
            notifId         = 0,
            status          = "pending",
            playlistIndex   = i + 1,
            originalTitle   = item.title,
            batchAnchorMs   = batchAnchorMs,
        )
    }
    model.graph.settings.saveDownloadRecords(pendingRecords)
    // Session keys join the video id and audio flag, for example "abc:true".
    model.downloadedThisSession.addAll(toDownload.map { it.videoId + ":" + isAudio })

    model._statusMsg.value = "✓ جدولة تنزيل ${toDownload.size} ${if (isAudio) "ملف صوتي" else "فيديو"}"
}
