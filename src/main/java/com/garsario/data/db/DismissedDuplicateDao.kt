package com.garsario.data.db

import androidx.room.Dao
import androidx.room.Query

/**
 * Stores the keys of duplicate pairs that have been dismissed.
 */
@Dao
interface DismissedDuplicateDao {
    /**
     * OR IGNORE makes a repeat dismissal of a stored key a no-op instead of a primary-key error.
     */
    @Query("INSERT OR IGNORE INTO dismissed_duplicate_pairs(`key`) VALUES(:key)")
    suspend fun dismiss(key: String)

    @Query("SELECT `key` FROM dismissed_duplicate_pairs")
    suspend fun loadAllKeys(): List<String>
}
