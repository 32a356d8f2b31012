/*
 * Holds one download's settings and progress; status starts as "active", errorMsg and
 * originalTitle empty, and playlistIndex and batchAnchorMs zero unless given.
 */
package com.garsario.core.model

data class DownloadRecord(
    val uuid: String,
    val title: String,
    val ytUrl: String,
    val qualityCode: String,
    val isAudio: Boolean,
    val bitrateKbps: Int,
    val speedFactor: Float,
    val silenceMode: String,
    val subFolder: String,
    val notifId: Int,
    val status: String = "active",
    val errorMsg: String = "",
    val playlistIndex: Int = 0,
    val originalTitle: String = "",
    val batchAnchorMs: Long = 0L,
)
