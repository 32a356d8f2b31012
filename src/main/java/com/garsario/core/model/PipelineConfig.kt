package com.garsario.core.model

import kotlinx.serialization.Serializable

/** أي خطوات القناة مفعّلة */
@Serializable
data class PipelineConfig(
    val compress: Boolean = true,
    val changeSpeed: Boolean = false,
    val removeSilence: Boolean = false,
    val loudness: Boolean = false,
    val rename: Boolean = false
)
