/*
 * String status constants that must match the literals hard-coded in JobDao's SQL.
 */
package com.garsario.data.db

object JobStatus {
    const val PENDING = "PENDING"
    const val RUNNING = "RUNNING"
    const val PAUSED = "PAUSED"
    const val DONE = "DONE"
    const val FAILED = "FAILED"
    const val CANCELLED = "CANCELLED"
}
