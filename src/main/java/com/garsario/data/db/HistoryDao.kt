/*
 * Reads and updates the download_history table. Most updates and deletes match rows by localPath
 * rather than the id primary key, so every row sharing a path changes together. The two find
 * methods skip rows flagged ignored, while the load, observe and count methods return them.
 */
package com.garsario.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {

    @Query("SELECT * FROM download_history")
    suspend fun loadAll(): List<HistoryEntryEntity>

    /**
     * downloadedAt is TEXT, so DESC sorts by string comparison; the list is newest-first only if
     * the stored strings sort chronologically.
     */
    @Query("SELECT * FROM download_history ORDER BY downloadedAt DESC")
    fun observeAll(): Flow<List<HistoryEntryEntity>>

    @Query("SELECT * FROM download_history ORDER BY downloadedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<HistoryEntryEntity>>

    /**
     * REPLACE can only conflict on the id primary key, since the videoId index is not unique. An
     * entry with id 0 gets a fresh id; an entry with an existing id overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: HistoryEntryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<HistoryEntryEntity>)

    @Query("DELETE FROM download_history WHERE localPath = :localPath")
    suspend fun deleteByPath(localPath: String)

    @Query("UPDATE download_history SET durationSeconds = :durationSeconds WHERE localPath = :localPath")
    suspend fun updateDuration(localPath: String, durationSeconds: Long)

    @Query("SELECT COUNT(*) FROM download_history WHERE videoId = :videoId")
    suspend fun countByVideoId(videoId: String): Int

    @Query("UPDATE download_history SET localPath = :newPath, filename = :filename WHERE localPath = :oldPath")
    suspend fun updateFilePath(oldPath: String, filename: String, newPath: String)

    /**
     * Room expands the list into one placeholder per path; an empty list matches no rows.
     */
    @Query("UPDATE download_history SET ignored = :ignored WHERE localPath IN (:paths)")
    suspend fun setIgnored(paths: List<String>, ignored: Boolean)

    @Query("""
        UPDATE download_history
           SET videoId = :videoId, ytUrl = :ytUrl,
               playlistIndex = :playlistIndex, playlistUrl = :playlistUrl,
               manuallyLinked = :manuallyLinked
         WHERE localPath = :localPath
    """)
    /**
     * Returns the number of rows updated, so 0 means no row had that localPath. Omitted arguments
     * reset the playlist fields to 0 and empty and mark the link as not manual.
     */
    suspend fun updateLink(localPath: String, videoId: String, ytUrl: String,
                           playlistIndex: Int = 0, playlistUrl: String = "",
                           manuallyLinked: Boolean = false): Int

    /**
     * instr does a substring match, so videoId "abc" matches a ytUrl of "…watch?v=abc&list=…".
     * When several rows match, ordering by ytUrl with LIMIT 1 returns the one whose URL sorts
     * first.
     */
    @Query("SELECT * FROM download_history WHERE instr(ytUrl, :videoId) > 0 AND ignored = 0 ORDER BY ytUrl LIMIT 1")
    suspend fun findByYtUrlContaining(videoId: String): HistoryEntryEntity?

    @Query("SELECT * FROM download_history WHERE videoId = :videoId AND ignored = 0 LIMIT 1")
    suspend fun findByVideoId(videoId: String): HistoryEntryEntity?

    /** Replaces a stale localPath together with its subFolder. */
    @Query("UPDATE download_history SET localPath = :newPath, subFolder = :subFolder WHERE localPath = :oldPath")
    suspend fun repairPath(oldPath: String, newPath: String, subFolder: String): Int

    @Query("SELECT COUNT(*) FROM download_history")
    suspend fun count(): Int
}
