package com.garsario.ui.home

import com.garsario.core.model.Operation

/** One operation card. Title and description are string resource ids. */
private data class OpCard(
    val op: Operation,
    val titleRes: Int,
    val descRes: Int,
    val emoji: String,
)
