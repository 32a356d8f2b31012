package com.garsario.ui.operation

import android.net.Uri

import com.garsario.data.saf.MediaRef

/** لقطة لمجلد: (اسم العرض، ملفات الوسائط، عدد الملفات الأخرى). */
private fun folderSnapshot(model: OperationViewModel, uri: Uri, isAudio: Boolean)
        : Triple<String, List<MediaRef>, Int> {
    val name = model.graph.saf.displayName(uri)
    // The second value is a count of non-media files, and only that count is returned, not the
    // files.
    val (files, other) = model.graph.saf.listMediaAndOthers(uri, isAudio)
    return Triple(name, files, other)
}
