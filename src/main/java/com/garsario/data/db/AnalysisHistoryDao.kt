/*
 * Room access to analysis_history: newest-first observation, insert, clear-all and trimming.
 */
package com.garsario.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AnalysisHistoryDao {
    @Query("SELECT * FROM analysis_history ORDER BY analyzedAt DESC")
    fun observeAll(): Flow<List<AnalysisHistoryEntity>>

    @Insert
    suspend fun insert(entity: AnalysisHistoryEntity)

    @Query("DELETE FROM analysis_history")
    suspend fun clearAll()

    /**
     * Keeps the 200 rows with the latest analyzedAt and deletes the rest, so 250 rows become 200.
     */
    @Query("DELETE FROM analysis_history WHERE id NOT IN (" +
        "SELECT id FROM analysis_history ORDER BY analyzedAt DESC LIMIT 200)")
    suspend fun trimToRecent()
}
