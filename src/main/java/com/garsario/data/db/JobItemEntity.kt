package com.garsario.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Items run in ascending orderIndex; requeueing a RUNNING item resets its progress to 0 and clears
 * error.
 */
@Entity(tableName = "job_items")
data class JobItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val jobId: Long,
    val orderIndex: Int,
    val inputUri: String,
    val displayName: String,
    val status: String = JobStatus.PENDING,
    val progress: Int = 0,
    val error: String? = null,
    val paramsJson: String? = null,
    /** Path of this item's source within the input tree, "/"-joined; "" when not set. */
    val relativePath: String = "",
    // bytes in/out for the item
    val sizeIn: Long = 0L,
    val sizeOut: Long = 0L,
)
