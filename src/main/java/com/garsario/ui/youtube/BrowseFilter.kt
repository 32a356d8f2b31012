/*
 * Lists the result categories a browse view can filter by.
 */
package com.garsario.ui.youtube

enum class BrowseFilter { ALL, VIDEOS, CHANNELS, PLAYLISTS }
