package com.garsario.ui.youtube

import com.garsario.core.model.YoutubeAnalyzeResponse

/** تنفيذ التنزيل عند تأكيد المستخدم المتابعة في حالة التكرار. */
internal class DuplicateDownloadConfirmer(
    private val model: YoutubeViewModel,
    private val result: YoutubeAnalyzeResponse,
    private val alert: DuplicateAlert,
) {
    suspend fun confirm() {
        // A video found in the analyzed list is queued as a playlist item. Otherwise it is queued
        // directly by its id.
        val matchingItem = result.items.firstOrNull { it.videoId == alert.videoId }
        if (matchingItem != null) {
            // A blank title gives a null folder.
            val safeFolder = result.title.takeIf { it.isNotBlank() }
            // رقم الترتيب ضمن القائمة (بدءاً من 1)، أو 0 إن لم يوجد.
            val idx = result.items.indexOfFirst { it.videoId == matchingItem.videoId }
            // The third item in the list gives orderIndex 3.
            val orderIndex = if (idx >= 0) idx + 1 else 0
            model.enqueuePlaylistItem(matchingItem, alert.pendingIsAudio, alert.pendingQualityCode, safeFolder, orderIndex)
        } else {
            model.enqueueWithQualityDirect(alert.pendingIsAudio, alert.pendingQualityCode, alert.videoId)
        }
    }
}
