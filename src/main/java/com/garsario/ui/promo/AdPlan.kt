package com.garsario.ui.promo

/** Plan-level config. */
data class AdPlan(
    val onOpen: Boolean,
    val onStart: Boolean,
    val onEnd: Boolean,
    val onReturn: Boolean,
    val showName: Boolean,
    val creatives: List<AdCreative>,
)
