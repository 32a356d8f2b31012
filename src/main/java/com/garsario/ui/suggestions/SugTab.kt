/*
 * Defines four tab values; SuggestionsUiState starts on BOOKMARKS by default.
 */
package com.garsario.ui.suggestions

enum class SugTab { BOOKMARKS, SMART, COMMUNITY, WATCH_HISTORY }
