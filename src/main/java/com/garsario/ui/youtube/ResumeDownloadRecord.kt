/*
 * Resumes a stored download: it cancels the old worker if the stored uuid parses, rebuilds the
 * quality item, and enqueues a new download with a fresh notification id. It then replaces the
 * stored record with one that carries the new uuid and the status "active". The replace step must
 * come after the enqueue, because it needs the uuid that enqueue returns.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.DownloadRecord
import com.garsario.core.model.YoutubeQuality
import com.garsario.work.Notifications
import java.util.UUID

/** استئناف تنزيل من سجلّ قديم: يُلغي المهمّة السابقة ويعيد بناء عنصر التحميل ثم يُعيده إلى الطابور. */
internal suspend fun YoutubeViewModel.resumeDownloadRecord(record: DownloadRecord) {
    // A malformed uuid becomes null, so the cancel is skipped instead of throwing, and any failure
    // of the cancel itself is swallowed.
    val oldUuid = runCatching { UUID.fromString(record.uuid) }.getOrNull()
    if (oldUuid != null) runCatching { repo.cancelDownload(oldUuid) }
    // This matches only an 11-character id after "?v=" or "&v="; for example,
    // "watch?v=abcdefghijk&t=5" gives "abcdefghijk".
    val videoId = Regex("""[?&]v=([A-Za-z0-9_-]{11})""").find(record.ytUrl)?.groupValues?.getOrNull(1)
    val rebuilt = if (videoId != null) {
        fetchItemQuality(videoId, record.isAudio, record.qualityCode)
    } else {
        YoutubeQuality("", youtubeUrl = record.ytUrl, qualityCode = record.qualityCode)
    }
    // معرّف إشعار جديد للتحميل المُستأنف.
    val notifId = Notifications.freshDownloadNotifId()

    // A blank stored sub-folder is passed as null, and the speed cap is the current
    // downloadSpeedKbps value, not one saved in the record.
    val newUuid = repo.enqueueDownload(
        quality = rebuilt,
        title = record.title,
        subFolder = record.subFolder.ifBlank { null },
        isAudio = record.isAudio,
        bitrateKbps = record.bitrateKbps,
        speed = record.speedFactor,
        silenceMode = record.silenceMode,
        notificationId = notifId,
        maxDownloadSpeedKbps = downloadSpeedKbps.value,
        playlistIndex = record.playlistIndex
    )
    graph.settings.replaceDownloadRecord(
        oldUuid = record.uuid,
        newRecord = record.copy(uuid = newUuid.toString(), notifId = notifId, status = "active")
    )
}
