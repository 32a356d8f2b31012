/*
 * Reads and writes two kinds of favorites: YouTube items kept as rows in their own
 * youtube_favorites table, and local files marked by the isFavorite flag on their download_history
 * row. The observe methods return Flows that Room re-emits whenever the queried table changes.
 */
package com.garsario.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoritesDao {

    // ── YouTube favorites ────────────────────────────────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertYtFavorite(entity: YoutubeFavoriteEntity)

    @Query("DELETE FROM youtube_favorites WHERE videoId = :videoId")
    suspend fun deleteYtFavorite(videoId: String)

    @Query("SELECT * FROM youtube_favorites ORDER BY savedAt DESC")
    fun observeYtFavorites(): Flow<List<YoutubeFavoriteEntity>>

    /**
     * Returns a row count rather than a Boolean; because videoId is the primary key it is only
     * ever 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM youtube_favorites WHERE videoId = :videoId")
    suspend fun isYtFavorite(videoId: String): Int

    // ── Local file favorites (isFavorite flag on history)──────────────────────

    @Query("UPDATE download_history SET isFavorite = :fav WHERE localPath = :localPath")
    suspend fun setLocalFavorite(localPath: String, fav: Boolean)

    @Query("SELECT * FROM download_history WHERE isFavorite = 1 ORDER BY downloadedAt DESC")
    fun observeLocalFavorites(): Flow<List<HistoryEntryEntity>>
}
