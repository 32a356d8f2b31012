/*
 * Holds a video id, file name and a timestamp defaulting to zero.
 */
package com.garsario.core.model

data class CompletedItem(
    val videoId: String,
    val fileName: String,
    val timestamp: Long = 0L,
)
