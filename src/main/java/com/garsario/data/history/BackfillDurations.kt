package com.garsario.data.history

import com.garsario.core.FileLog
import com.garsario.core.MediaProbe
import com.garsario.core.model.HistoryEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** يملأ مدة الإدخالات التي تفتقر إليها من الملف نفسه عبر MediaProbe، مرة لكل إدخال؛ عند نجاح
 *  الاستكشاف تُحدَّث المدة في قاعدة البيانات. فشل إدخال واحد لا يؤثر على غيره. تعيد القائمة
 *  مع المدد المستكشفة بالذاكرة، وإلا فالإدخال كما هو. */
internal suspend fun CoroutineScope.backfillDurations(
    store: DownloadHistoryStore,
    entries: List<HistoryEntry>,
): List<HistoryEntry> = entries.map { entry ->
    ensureActive()
    // Entries that already have a positive duration are returned untouched, so only missing or
    // zero durations trigger a probe.
    if (entry.durationSeconds > 0L) return@map entry
    var probed = 0L
    runCatching {
        // The probe's first value is divided by 1000 and truncated, so 2500 becomes 2 seconds and
        // anything under 1000 becomes 0.
        probed = MediaProbe.probe(store.ctx, entry.localPath, entry.sizeBytes).first.toLong() / 1000
    }.onFailure {
        probed = 0L
    }
    // A failed probe or a sub-second result both leave probed at 0, so the entry is returned
    // unchanged without a database write.
    if (probed > 0) {
        runCatching { store.dao.updateDuration(entry.localPath, probed) }
            .onFailure { if (it is CancellationException) throw it
                FileLog.w("History", "فشل تحديث مدة الملف: ${it.message}") }
        entry.copy(durationSeconds = probed)
    } else {
        entry
    }
}
