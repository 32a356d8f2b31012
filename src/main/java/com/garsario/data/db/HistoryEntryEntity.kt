/*
 * Maps one row of download_history, which records a downloaded file by its localPath and the
 * YouTube item it is linked to. Every field default equals the column DEFAULT used in the
 * migrations, so an entity built from defaults matches a row written before that column existed.
 */
package com.garsario.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Persisted download history entry.
 */
@Entity(
    tableName = "download_history",
    indices   = [
        Index("videoId"),
        Index("downloadedAt"),
    ],
)
/**
 * With the default id of 0, Room assigns a new id on insert.
 */
data class HistoryEntryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val videoId:         String  = "",
    val title:           String  = "",
    val ytUrl:           String  = "",
    val filename:        String  = "",
    val localPath:       String  = "",
    val durationSeconds: Long    = 0,
    val sizeBytes:       Long    = 0,
    val qualityCode:     String  = "",
    val isAudio:         Boolean = false,
    val downloadedAt:    String  = "",
    val subFolder:       String  = "",
    val source:          String  = "youtube",
    val isFavorite:      Boolean = false,
    val ignored:         Boolean = false,
    val playlistIndex:    Int     = 0,
    val playlistUrl:      String  = "",
    val manuallyLinked:   Boolean = false,
)
