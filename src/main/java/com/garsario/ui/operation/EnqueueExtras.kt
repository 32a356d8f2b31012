/*
 * For each extra folder, lists its files, drops existing mp3 files when converting to MP3, and
 * enqueues one job for each folder that still has files.
 */
package com.garsario.ui.operation

import com.garsario.core.FileLog
import com.garsario.core.model.JobParams
import com.garsario.core.model.Operation

internal suspend fun enqueueExtras(
    extras: List<OperationViewModel.ExtraFolder>,
    model: OperationViewModel,
    operation: Operation,
    params: JobParams,
) {
    extras.forEach { extra ->
        try {
            // Only the first element of the returned pair is used, and operation.isAudio is passed
            // through to the listing.
            val extraFiles = model.graph.saf.listMediaAndOthers(extra.uri, operation.isAudio).first
            // عند التحويل إلى MP3 تُستبعد الصوتيات التي هي mp3 بالفعل.
            val toProcess = if (operation == Operation.AUDIO_CONVERT_MP3)
                // The extension is the text after the last dot, lowercased, so "Song.MP3" is
                // dropped; a name without a dot gives "" and is kept.
                extraFiles.filter { r -> r.name.substringAfterLast('.', "").lowercase() != "mp3" }
            else extraFiles
            // A folder with nothing left to process gets no job.
            if (toProcess.isNotEmpty()) {
                model.appCtx.jobs.createAndEnqueue(operation, params, extra.uri, toProcess)
            }
        } catch (e: Throwable) {
            // فشل مجلد إضافي يُسجَّل ويُتجاوز لتبقى بقية المجلدات تعمل.
            FileLog.e("Operation", "فشل إنشاء مهمة للمجلد الإضافي ${extra.name}", e)
        }
    }
}
