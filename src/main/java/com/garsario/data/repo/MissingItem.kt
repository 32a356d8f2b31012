package com.garsario.data.repo

import com.garsario.core.model.PlaylistItem

/** A playlist entry without a match, with its index in the playlist. */
data class MissingItem(val playlistIndex: Int, val item: PlaylistItem)
