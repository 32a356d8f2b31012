/*
 * Every field has a default, so PlayerUiState() describes a disconnected, non-playing player with
 * no media, zero duration and an empty queue.
 */
package com.garsario.ui.player

data class PlayerUiState(
    val isConnected: Boolean = false,
    val isPlaying: Boolean = false,
    val hasMedia: Boolean = false,
    val title: String = "",
    val isAudio: Boolean = true,
    val currentPath: String = "",
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val error: String? = null,
    /** 队列长度。 */
    val queueSize: Int = 0,
    val queueIndex: Int = 0,
    val hasNext: Boolean = false,
    val hasPrevious: Boolean = false,
)
