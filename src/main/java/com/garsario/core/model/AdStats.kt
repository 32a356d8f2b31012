/*
 * Serializable ad counters; each defaults to zero, so fields missing from the input decode as 0.
 */
package com.garsario.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AdStats(
    val shown: Long = 0,
    val viewed: Long = 0,
    val clicks: Long = 0,
)
