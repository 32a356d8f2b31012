package com.garsario.ui.operation

import android.net.Uri

/** يحلّ اسم عرض للـ URI. */
private fun resolveDisplayName(model: OperationViewModel, uri: Uri): String =
    model.graph.saf.displayName(uri)
