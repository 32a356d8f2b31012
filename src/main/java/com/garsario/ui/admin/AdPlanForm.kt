package com.garsario.ui.admin

/**
 * By default, only onOpen is enabled and there are no creatives.
 */
data class AdPlanForm(
    val onOpen: Boolean = true,
    val onStart: Boolean = false,
    val onEnd: Boolean = false,
    val onReturn: Boolean = false,
    val showName: Boolean = false,
    val creatives: List<AdCreativeForm> = emptyList(),
)
