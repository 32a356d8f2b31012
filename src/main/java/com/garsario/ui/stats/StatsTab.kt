/*
 * Lists the three statistics tabs; StatsViewModel starts on DOWNLOADS.
 */
package com.garsario.ui.stats

enum class StatsTab { DOWNLOADS, SEARCHES, PLAYLISTS }
