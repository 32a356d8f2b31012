package com.garsario.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One analyzed playlist / video. */
@Entity(tableName = "analysis_history", indices = [Index("analyzedAt")])
data class AnalysisHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val videoId: String = "",
    val title: String = "",
    val ytUrl: String = "",
    val thumbnailUrl: String = "",
    val isPlaylist: Boolean = false,
    val itemCount: Int = 0,
    val analyzedAt: Long = System.currentTimeMillis(),
)
