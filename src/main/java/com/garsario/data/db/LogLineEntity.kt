package com.garsario.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One line of worker output for a job, kept as plain text with its timestamp.
 */
@Entity(
    tableName = "job_log_lines",
    indices = [Index(value = ["jobId", "id"])], // windowed "last N for job" queries
)
/**
 * Log order comes from id, not ts, so insertion order decides which lines come first.
 */
data class LogLineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jobId: Long,
    val ts: Long,
    val text: String,
)
