/*
 * Holds one search result; not marked Serializable, and only its first five fields lack defaults.
 */
package com.garsario.core.model

data class YtSearchItem(
    val videoId: String,
    val title: String,
    val thumbnailUrl: String,
    val durationStr: String,
    val channelName: String,
    val itemType: ItemType = ItemType.VIDEO,
    val itemCount: Int = 0,
    val viewCountStr: String = "",
    val publishedStr: String = ""
)
