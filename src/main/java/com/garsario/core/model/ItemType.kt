/*
 * Three item kinds: a single video, a channel, or a playlist.
 */
package com.garsario.core.model

enum class ItemType { VIDEO, CHANNEL, PLAYLIST }
