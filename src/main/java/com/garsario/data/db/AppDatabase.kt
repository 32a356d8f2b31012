/*
 * Defines the Room database over eight entity tables at schema version 10 and hands out one shared
 * instance per process through get. The companion holds hand-written migrations for each step from
 * 4 to 10, which Room chains in order: a database at version 7 runs 7→8, then 8→9, then 9→10. Any
 * version with no path, such as one below 4, triggers destructive migration instead, which drops
 * and recreates the tables and loses every stored row. The abstract DAO accessors are implemented
 * by Room and are the way the rest of the data layer reaches the tables.
 */
package com.garsario.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database for GarsaRio.
 *
 * Use [AppDatabase.get] to obtain the singleton instance.
 */
@Database(
    entities     = [
        HistoryEntryEntity::class, YoutubeFavoriteEntity::class, AnalysisHistoryEntity::class,
        JobEntity::class, JobItemEntity::class, LogLineEntity::class,
        SearchQueryEntity::class,
        DismissedDuplicatePairEntity::class,
    ],
    version      = 10,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun historyDao(): HistoryDao
    abstract fun favoritesDao(): FavoritesDao
    abstract fun analysisHistoryDao(): AnalysisHistoryDao
    abstract fun jobDao(): JobDao
    abstract fun searchQueryDao(): SearchQueryDao
    abstract fun dismissedDuplicateDao(): DismissedDuplicateDao

    companion object {
        /**
         * Volatile so that a value written inside the synchronized block in get is seen by threads
         * that read it on the unlocked fast path.
         */
        @Volatile private var instance: AppDatabase? = null

        /**
         * Creates download_history from scratch with every column NOT NULL and defaulted to the
         * same value as the matching HistoryEntryEntity field. IF NOT EXISTS makes rerunning it
         * harmless.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """CREATE TABLE IF NOT EXISTS download_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        videoId TEXT NOT NULL DEFAULT '',
                        title TEXT NOT NULL DEFAULT '',
                        ytUrl TEXT NOT NULL DEFAULT '',
                        filename TEXT NOT NULL DEFAULT '',
                        localPath TEXT NOT NULL DEFAULT '',
                        durationSeconds INTEGER NOT NULL DEFAULT 0,
                        sizeBytes INTEGER NOT NULL DEFAULT 0,
                        qualityCode TEXT NOT NULL DEFAULT '',
                        isAudio INTEGER NOT NULL DEFAULT 0,
                        downloadedAt TEXT NOT NULL DEFAULT '',
                        subFolder TEXT NOT NULL DEFAULT '',
                        source TEXT NOT NULL DEFAULT 'youtube'
                    )"""
                )
                // Index names follow the index_<table>_<column> form Room derives from the
                // entity's Index declarations, so the upgraded schema matches what Room expects
                // for version 10.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_download_history_videoId ON download_history (videoId)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_download_history_downloadedAt ON download_history (downloadedAt)")
            }
        }

        /**
         * Existing download_history rows get 0 for both new flags, so they read as not favorite
         * and not ignored. The new youtube_favorites table is keyed by videoId, so one saved entry
         * per video.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE download_history ADD COLUMN isFavorite INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE download_history ADD COLUMN ignored INTEGER NOT NULL DEFAULT 0")
                database.execSQL("""CREATE TABLE IF NOT EXISTS youtube_favorites (
                        videoId TEXT PRIMARY KEY NOT NULL,
                        title TEXT NOT NULL DEFAULT '',
                        ytUrl TEXT NOT NULL DEFAULT '',
                        thumbnailUrl TEXT NOT NULL DEFAULT '',
                        isPlaylist INTEGER NOT NULL DEFAULT 0,
                        channelName TEXT NOT NULL DEFAULT '',
                        savedAt INTEGER NOT NULL DEFAULT 0
                    )""")
                database.execSQL("""CREATE TABLE IF NOT EXISTS analysis_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        videoId TEXT NOT NULL DEFAULT '',
                        title TEXT NOT NULL DEFAULT '',
                        ytUrl TEXT NOT NULL DEFAULT '',
                        thumbnailUrl TEXT NOT NULL DEFAULT '',
                        isPlaylist INTEGER NOT NULL DEFAULT 0,
                        itemCount INTEGER NOT NULL DEFAULT 0,
                        analyzedAt INTEGER NOT NULL DEFAULT 0
                    )""")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_history_analyzedAt ON analysis_history (analyzedAt)")
            }
        }

        /**
         * Rows downloaded before this version get playlistIndex 0 and an empty playlistUrl, the
         * same values the entity uses when no playlist is involved.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE download_history ADD COLUMN playlistIndex INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE download_history ADD COLUMN playlistUrl TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * The key column is backquoted because KEY is an SQL keyword. New rows start with count 1
         * and source 'library' when those values are not supplied.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """CREATE TABLE IF NOT EXISTS search_queries (
                        `key` TEXT PRIMARY KEY NOT NULL,
                        query TEXT NOT NULL,
                        source TEXT NOT NULL DEFAULT 'library',
                        count INTEGER NOT NULL DEFAULT 1,
                        lastSearchedAt INTEGER NOT NULL DEFAULT 0
                    )"""
                )
                database.execSQL("CREATE INDEX IF NOT EXISTS index_search_queries_count ON search_queries (count)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_search_queries_lastSearchedAt ON search_queries (lastSearchedAt)")
            }
        }

        /**
         * The table has only a primary key, so inserting a key twice collides;
         * DismissedDuplicateDao.dismiss absorbs that with INSERT OR IGNORE, which makes dismissing
         * idempotent.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """CREATE TABLE IF NOT EXISTS dismissed_duplicate_pairs (
                        `key` TEXT PRIMARY KEY NOT NULL
                    )"""
                )
            }
        }

        /**
         * Existing rows get manuallyLinked 0, so links made before this version count as not
         * manual.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE download_history ADD COLUMN manuallyLinked INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Double-checked locking: the fast path returns the built instance without taking the
         * lock. The second null check inside synchronized stops two threads that both saw null
         * from each building a database.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Passing applicationContext keeps the singleton from holding on to whichever
                // Activity or Service first called get. The instance is stored before the lock is
                // released, so later callers take the fast path.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "garsario.db",
                )
                    .addMigrations(MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
