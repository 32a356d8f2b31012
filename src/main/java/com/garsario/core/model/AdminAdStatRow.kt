package com.garsario.core.model

/** Per-ad metrics. */
data class AdminAdStatRow(
    val adId: String,
    val shown: Int,
    val viewed: Int,
    val clicked: Int,
)
