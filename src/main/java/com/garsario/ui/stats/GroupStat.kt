/*
 * Holds a group's display name, file count, total bytes and an optional playlist URL.
 */
package com.garsario.ui.stats

data class GroupStat(val name: String, val fileCount: Int, val totalBytes: Long, val playlistUrl: String = "")
