/*
 * Room data access for batch jobs, where a jobs row owns job_items and job_log_lines rows linked
 * by jobId. A run inserts the job, then inserts items carrying the job's returned id. The pipeline
 * takes items one at a time through nextPendingItem, updates each one, and writes counts back onto
 * the job. After a restart, jobsToResume finds unfinished jobs and resetRunningItems returns
 * interrupted items to PENDING. The status literals in the SQL must match JobStatus.
 */
package com.garsario.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface JobDao {
    /**
     * Returns the generated row id, which item and log rows need as their jobId, so call this
     * before insertItems.
     */
    @Insert suspend fun insertJob(job: JobEntity): Long
    @Insert suspend fun insertItems(items: List<JobItemEntity>)
    @Query("SELECT * FROM jobs ORDER BY id DESC") fun observeJobs(): Flow<List<JobEntity>>
    /**
     * Emits null while no row has this id, including after deleteJobRow.
     */
    @Query("SELECT * FROM jobs WHERE id = :jobId") fun observeJob(jobId: Long): Flow<JobEntity?>
    @Query("SELECT * FROM jobs WHERE id = :jobId") suspend fun getJob(jobId: Long): JobEntity?
    @Query("SELECT * FROM job_items WHERE jobId = :jobId ORDER BY orderIndex ASC") fun observeItems(jobId: Long): Flow<List<JobItemEntity>>
    @Query("SELECT * FROM job_items WHERE jobId = :jobId ORDER BY orderIndex ASC") suspend fun getItems(jobId: Long): List<JobItemEntity>
    /**
     * Sets completed to the caller's count, while setJobStatus leaves completed alone and
     * finishSessionJob writes the given total into completed.
     */
    @Query("UPDATE jobs SET status = :status, completed = :completed WHERE id = :jobId") suspend fun updateJobStatus(jobId: Long, status: String, completed: Int)
    @Query("UPDATE jobs SET status = :status WHERE id = :jobId") suspend fun setJobStatus(jobId: Long, status: String)
    @Query("UPDATE jobs SET status = :status, completed = :total WHERE id = :jobId") suspend fun finishSessionJob(jobId: Long, status: String, total: Int)

    /**
     * Each of these three deletes touches only one table, so removing a job fully takes all three
     * calls.
     */
    @Query("DELETE FROM job_log_lines WHERE jobId = :jobId") suspend fun deleteLogRows(jobId: Long)
    @Query("DELETE FROM job_items WHERE jobId = :jobId") suspend fun deleteItemRows(jobId: Long)
    @Query("DELETE FROM jobs WHERE id = :jobId") suspend fun deleteJobRow(jobId: Long)

    /** Flip RUNNING items of a job back to PENDING, clearing their progress and error. */
    @Query("UPDATE job_items SET status = 'PENDING', progress = 0, error = NULL WHERE jobId = :jobId AND status = 'RUNNING'")
    suspend fun resetRunningItems(jobId: Long)
    /**
     * Counts DONE items only: a job with 5 items, of which 3 are DONE and 1 is FAILED, returns 3.
     */
    @Query("SELECT COUNT(*) FROM job_items WHERE jobId = :jobId AND status = 'DONE'") suspend fun completedCount(jobId: Long): Int

    @Query("UPDATE job_items SET status = :status, progress = :progress, error = :error WHERE id = :itemId")
    suspend fun updateItem(itemId: Long, status: String, progress: Int, error: String?)

    /** Progress-only update for a single item (no status/error change). */
    @Query("UPDATE job_items SET progress = :progress WHERE id = :itemId")
    suspend fun updateItemProgress(itemId: Long, progress: Int)

    /** Record how many bytes were written for an item. */
    @Query("UPDATE job_items SET sizeOut = :sizeOut WHERE id = :itemId")
    suspend fun updateItemSizeOut(itemId: Long, sizeOut: Long)

    /**
     * Items already DONE or FAILED keep their status, and progress and error are left unchanged.
     */
    @Query("UPDATE job_items SET status = 'CANCELLED' WHERE jobId = :jobId AND status IN ('PENDING','RUNNING')")
    suspend fun cancelItems(jobId: Long)

    /** Count of items still unresolved for an output folder and job type across all jobs. */
    @Query("""
        SELECT COUNT(*) FROM job_items it
        JOIN jobs j ON it.jobId = j.id
        WHERE j.outputFolderUri = :folder AND j.type = :type AND it.status IN ('PENDING','RUNNING')
    """)
    /**
     * The arguments come type first, then folder, and the count includes the calling job's own
     * items.
     */
    suspend fun activeDuplicateCount(type: String, folder: String): Int

    @Insert suspend fun insertLog(log: LogLineEntity)
    /**
     * Stamps the line with wall-clock milliseconds taken at call time.
     */
    suspend fun appendLog(jobId: Long, text: String) =
        insertLog(LogLineEntity(jobId = jobId, ts = System.currentTimeMillis(), text = text))
    /**
     * Returns lines oldest first, the reverse of observeLogs, with no limit.
     */
    @Query("SELECT * FROM job_log_lines WHERE jobId = :jobId ORDER BY id ASC") suspend fun getLogsOnce(jobId: Long): List<LogLineEntity>

    /** newest-first, at most [limit] lines */
    @Query("SELECT * FROM job_log_lines WHERE jobId = :jobId ORDER BY id DESC LIMIT :limit")
    fun observeLogs(jobId: Long, limit: Int = 500): Flow<List<LogLineEntity>>

    /** Jobs whose pipeline should be relaunched: anything unfinished (PENDING/RUNNING/PAUSED). */
    @Query("SELECT * FROM jobs WHERE status IN ('PENDING','RUNNING','PAUSED') ORDER BY id ASC")
    suspend fun jobsToResume(): List<JobEntity>

    /** the next item the pipeline should pick up — PENDING in file order */
    @Query("SELECT * FROM job_items WHERE jobId = :jobId AND status = 'PENDING' ORDER BY orderIndex ASC LIMIT 1")
    suspend fun nextPendingItem(jobId: Long): JobItemEntity?

    /** Most recent terminal jobs (DONE/FAILED/CANCELLED). */
    @Query("SELECT * FROM jobs WHERE status IN ('DONE','FAILED','CANCELLED') ORDER BY id DESC LIMIT :limit")
    fun observeRecentDoneJobs(limit: Int = 6): Flow<List<JobEntity>>
}
