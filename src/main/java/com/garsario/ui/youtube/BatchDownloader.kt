package com.garsario.ui.youtube

import com.garsario.core.model.YoutubeAnalyzeResponse

/**
 * يُنفّذ التنزيل الجماعي للعناصر غير المُنزَّلة من قائمة يوتيوب.
 *
 * - يستبعد العناصر التي يوجد videoId الخاص بها ضمن العناصر المكتملة للمجلد.
 * - يُمرّر العناصر المتبقية إلى الطابور.
 */
internal class BatchDownloader(
    private val model: YoutubeViewModel,
    private val subFolder: String?,
    private val result: YoutubeAnalyzeResponse,
    private val isAudio: Boolean,
    private val qualityCode: String,
) {
    suspend fun run() {
        // With no subFolder, the completed set is empty and nothing is excluded.
        val completed = subFolder?.let { model.graph.settings.completedItemsFor(it) }.orEmpty()

        // Keeps the list order, so the remaining items are queued as they appear.
        val remaining = result.items.filter { item ->
            item.videoId !in completed
        }

        // Called even when no items remain.
        model.enqueueBatch(
            items = remaining,
            isAudio = isAudio,
            qualityCode = qualityCode,
            subFolder = subFolder,
        )
    }
}
