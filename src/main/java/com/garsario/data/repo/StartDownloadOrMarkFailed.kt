package com.garsario.data.repo

import com.garsario.core.FileLog
import com.garsario.core.model.DownloadRecord
import kotlin.coroutines.cancellation.CancellationException

/**
 * يبدأ تنزيل السجل عبر `promoteRecord`، أو يُعلّم السجل فاشلاً إذا رمى خطأً.
 * - finally يُزيل uuid السجل من [inFlightUuids] في كل الأحوال.
 */
internal suspend fun startDownloadOrMarkFailed(
    repository: YoutubeRepository,
    rec: DownloadRecord,
    inFlightUuids: MutableSet<String>
) {
    try {
        // The inner catch only handles Exception, so a thrown Error skips the failed mark.
        try {
            repository.promoteRecord(rec)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLog.e("Download",
                "فشل تحضير تنزيل \"${rec.title}\": ${e.message}", e)
            repository.settings.updateDownloadRecord(
                rec.uuid, "failed", e.message ?: "فشل التحضير للتنزيل"
            )
        }
    } finally {
        // Runs even when marking failed throws, so the uuid is never left marked in flight.
        inFlightUuids.remove(rec.uuid)
    }
}
