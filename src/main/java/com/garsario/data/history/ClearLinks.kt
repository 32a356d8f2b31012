package com.garsario.data.history

import com.garsario.core.FileLog

/** يُلغي روابط المسارات المحدّدة. يُصدّر المكتبة بعد نجاح التعديل. */
internal suspend fun DownloadHistoryStore.clearLinks(localPaths: List<String>): Result<Unit> =
    runCatching {
        // Each path is cleared separately, so a failure partway leaves earlier paths already
        // cleared and skips the export.
        localPaths.forEach { dao.updateLink(it, "", "") }
    }.onSuccess { exportPublicJson() }
        .onFailure { FileLog.e("History", "خطأ في إلغاء الربط: ${it.message}") }
