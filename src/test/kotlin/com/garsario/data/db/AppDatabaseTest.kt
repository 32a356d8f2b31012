/*
 * Tests the Room database behind AppDatabase.get. One test writes a job with its items and logs
 * through the job DAO and reads them back. The other turns the file into a version-4 database and
 * reopens it so that the migrations run. AppDatabase keeps a static instance, so each test clears
 * it by reflection before calling get; otherwise an instance opened by another test, or already
 * closed, would be reused.
 */
package com.garsario.data.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {

    private fun resetSingleton() {
        // Nulls the private static field named instance. If that name stops matching AppDatabase,
        // this throws NoSuchFieldException.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun jobRowWithItemsAndLogsIsStoredReadAndUpdated() = runBlocking {
        resetSingleton()
        val dao = AppDatabase.get(RuntimeEnvironment.getApplication()).jobDao()
        val id = dao.insertJob(JobEntity(type = "AUDIO_SPEED", title = "t", paramsJson = "{}",
            outputFolderUri = "content://x", total = 2, createdAt = 1L))
        // The items are inserted out of order, which shows that getItems sorts by orderIndex and
        // not by insertion order.
        dao.insertItems(listOf(
            JobItemEntity(jobId = id, orderIndex = 1, inputUri = "u2", displayName = "b.mp3"),
            JobItemEntity(jobId = id, orderIndex = 0, inputUri = "u1", displayName = "a.mp3"),
        ))
        dao.appendLog(id, "✔ a.mp3 → x.mp3")
        dao.appendLog(id, "second")
        dao.setJobStatus(id, JobStatus.PAUSED)

        assertEquals(JobStatus.PAUSED, dao.getJob(id)!!.status)
        assertEquals(listOf("a.mp3", "b.mp3"), dao.getItems(id).map { it.displayName })
        assertEquals(listOf("✔ a.mp3 → x.mp3", "second"), dao.getLogsOnce(id).map { it.text })
        // A paused job counts as one to resume.
        assertEquals(JobStatus.PAUSED, dao.jobsToResume().single().status)
    }

    /** A version-4 database (jobs tables only) runs every migration and passes Room's schema check. */
    @Test
    fun upgradeFromVersion4PassesRoomCheck() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        resetSingleton()
        // Opening and querying once creates the file at the current version; the file is then
        // closed and edited directly.
        AppDatabase.get(app).jobDao().getJob(0)
        AppDatabase.get(app).close()
        resetSingleton()
        val file = app.getDatabasePath("garsario.db")
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            for (t in listOf("download_history", "youtube_favorites", "analysis_history",
                    "search_queries", "dismissed_duplicate_pairs")) db.execSQL("DROP TABLE $t")
            db.execSQL("INSERT INTO jobs(type, title, paramsJson, outputFolderUri, status, total, completed, createdAt) " +
                "VALUES('AUDIO_SPEED', 'kept', '{}', '', 'DONE', 0, 0, 1)")
            // Setting the user version to 4 makes the next open run every migration from 4 upward.
            db.version = 4
        }
        val upgraded = AppDatabase.get(app)
        // The recreated history table is empty, the DONE job is not resumed, and the row inserted
        // before the upgrade keeps id 1 and its title.
        assertEquals(0, upgraded.historyDao().count())
        assertTrue(upgraded.jobDao().jobsToResume().isEmpty())
        assertEquals("kept", upgraded.jobDao().getJob(1)!!.title)
        // Cleared again so that later tests do not get this instance.
        resetSingleton()
    }
}
