package com.garsario.data.repo

import androidx.work.WorkInfo
import com.garsario.core.model.DownloadRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * مجمّع حالات التنزيلات — يستقبل أزواج (WorkInfo، سجلات التنزيل).
 *
 * - يعالج كل عمل منتهٍ مرة واحدة فقط (نجاح/فشل/إلغاء) ويحدّث سجلاته.
 * - يشغّل السجلات المعلّقة ضمن الخانات المتاحة وفق حد التنزيلات المتزامنة.
 */
internal class DownloadStateCollector(
    private val repository: YoutubeRepository,
    private val inFlightUuids: MutableSet<String>,
    private val scope: CoroutineScope,
    private val processedIds: MutableSet<String>,
) : FlowCollector<Pair<List<WorkInfo>, List<DownloadRecord>>> {

    override suspend fun emit(value: Pair<List<WorkInfo>, List<DownloadRecord>>) {
        val (workInfos, records) = value
        val recordsByUuid = records.associateBy { it.uuid }
        // Only finished work not yet in processedIds is handled, so the same terminal WorkInfo,
        // seen again on later emissions, never updates or removes its record twice. A work that
        // finished before its record was saved (callers save it after enqueueing) waits for it.
        val finished = workInfos.filter {
            it.state.isFinished && !processedIds.contains(it.id.toString()) && it.id.toString() in recordsByUuid
        }
        finished.forEach { wi ->
            val id = wi.id.toString()
            processedIds.add(id)
            // The work id doubles as the record uuid, so removing it here frees the in-flight
            // entry taken when that record was launched.
            inFlightUuids.remove(id)
            val record = recordsByUuid[id]
            when (wi.state) {
                WorkInfo.State.SUCCEEDED -> {
                    if (record != null && record.subFolder.isNotBlank()) {
                        // إضافة إلى سجل قوائم التشغيل
                        val vId = Regex("[?&]v=([a-zA-Z0-9_-]{11})").find(record.ytUrl)?.groupValues?.getOrNull(1)
                        if (vId != null) {
                            val fileName = wi.outputData.getString("output_filename") ?: record.title
                            repository.settings.markPlaylistItemDone(
                                record.subFolder,
                                vId,
                                fileName,
                            )
                        }
                    }
                    repository.settings.removeDownloadRecord(id)
                }
                WorkInfo.State.FAILED -> {
                    if (record != null) {
                        val errorMsg = wi.outputData.getString("error_msg") ?: "فشل التنزيل"
                        repository.settings.updateDownloadRecord(id, "failed", errorMsg)
                    }
                }
                WorkInfo.State.CANCELLED -> {
                    // Don't remove paused records
                    if (record?.status != "paused") {
                        repository.settings.removeDownloadRecord(id)
                    }
                }
                else -> {}
            }
        }

        // Start pending records that are not already in flight, up to the free concurrent slots
        val freshRecords = repository.settings.downloadRecords.first()
        val active = freshRecords.count { it.status == "active" }
        val maxConcurrent = repository.settings.concurrentDownloads.first()
        // Extra slots are never negative: with maxConcurrent 3 and 5 records already active, 3 - 5
        // = -2 is clamped to 0, so nothing new is launched.
        val slots = (maxConcurrent - active).coerceAtLeast(0)
        if (slots > 0) {
            val pending = freshRecords
                .filter { it.status == "pending" && !inFlightUuids.contains(it.uuid) }
                .take(slots)
            pending.forEach { record ->
                inFlightUuids.add(record.uuid)
                scope.launch {
                    startDownloadOrMarkFailed(repository, record, inFlightUuids)
                }
            }
        }
    }
}
