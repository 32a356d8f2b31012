/*
 * Room row for one job, holding its type, title, parameter JSON, output folder, JobStatus string
 * and total and completed item counters.
 */
package com.garsario.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "jobs")
data class JobEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val title: String,
    val paramsJson: String,
    val outputFolderUri: String,
    val status: String = JobStatus.PENDING,
    val total: Int = 0,
    val completed: Int = 0,
    val createdAt: Long,
)
