/*
 * Lists the three ways a candidate can be matched.
 */
package com.garsario.core.model

enum class MatchType { VIDEO_EXACT, VIDEO_FUZZY, PLAYLIST_ITEM }
