package com.garsario.ui.library

/** Filter values for the smart link sheet. */
enum class SmartLinkFilter { ALL, HIGH_CONFIDENCE, LOW_CONFIDENCE, UNCONFIRMED, UNLINKED, PLAYLISTS }
