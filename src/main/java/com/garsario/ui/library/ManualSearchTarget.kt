package com.garsario.ui.library

/** Target of the manual search flow. */
data class ManualSearchTarget(
    val groupLabel: String,
    val localPath: String,
    val defaultQuery: String
)
