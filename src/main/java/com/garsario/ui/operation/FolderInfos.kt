package com.garsario.ui.operation

import android.app.Application

import com.garsario.core.MediaProbe
import com.garsario.data.saf.MediaRef

/** يجلب معلومات لكل ملف في مجلد (اسم، حجم، مدة). */
private fun folderInfos(files: List<MediaRef>, model: OperationViewModel): List<FileInfo> =
    files.map { ref ->
        val (_, duration) = MediaProbe.probe(model.getApplication<Application>(), ref.uri, ref.size)
        // toInt truncates the probed duration to whole seconds.
        FileInfo(ref = ref, durationSeconds = duration.toInt())
    }
