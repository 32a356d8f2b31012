package com.garsario.ui.operation

import android.net.Uri

/** أسماء المجلدات الفرعية الموجودة في مجلد معين. */
private fun existingFolderNames(model: OperationViewModel, uri: Uri): List<String> =
    model.graph.saf.listSubfolders(uri).map { it.name ?: "" }
