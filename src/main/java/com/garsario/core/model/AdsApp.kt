package com.garsario.core.model

import kotlinx.serialization.Serializable

/** An app whose ads the admin manages. */
@Serializable
data class AdsApp(val id: Long = 0, val name: String = "")
