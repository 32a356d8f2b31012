package com.garsario.ui.operation

import com.garsario.core.naming.ArabicEpisode
import com.garsario.data.saf.MediaRef

/** الملفات المحددة التي لا يُستخرج من اسمها رقم حلقة. */
internal fun missedFiles(model: OperationViewModel): List<MediaRef> =
    model.selectedFiles().filter { ArabicEpisode.extractAndClean(it.name).first == null }
