/*
 * Tests DownloadHistoryStore over a fresh database with MediaStoreStandIn registered under the
 * MediaStore authority. It covers appending and observing entries and linking them to videos by
 * path. It also covers exporting the public JSON and importing it back, matching a file recorded
 * once by path and once by document URI, dismissing a duplicate group, and renumbering a file on
 * disk. Every test clears the database singleton and builds a new store in setUp, so no test sees
 * another's rows.
 */
package com.garsario.data.history

import android.app.Application
import android.os.Environment
import android.provider.MediaStore
import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.AppDatabase
import com.garsario.stubs.MediaStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadHistoryStoreTest {

    private lateinit var store: DownloadHistoryStore

    /**
     * downloadedAt takes its day from the name's length, so a, bb and ccc get distinct dates. The
     * path is /music/Course/<name>.mp3.
     */
    private fun entry(name: String, videoId: String = "", size: Long = 0L) = HistoryEntry(
        videoId = videoId, title = "Lesson $name", ytUrl = "", filename = "$name.mp3",
        localPath = "/music/Course/$name.mp3", sizeBytes = size, qualityCode = "audio",
        isAudio = true, downloadedAt = "2024-01-0${name.length}T00:00:00Z", subFolder = "Course",
    )

    @Before
    fun setUp() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        store = DownloadHistoryStore(RuntimeEnvironment.getApplication())
    }

    @Test
    fun appendObserveLinkAndExportReimport() = runBlocking {
        store.append(entry("a"))
        store.append(entry("bb"))
        assertEquals(2, store.observeAll().first().size)

        // The keys are localPath values. The path with no row is ignored, and only the paths that
        // matched are returned.
        val updated = store.updateLinks(mapOf(
            "/music/Course/a.mp3" to LinkUpdate("vidA", "https://youtu.be/vidA", playlistIndex = 3),
            "/music/Course/missing.mp3" to LinkUpdate("x", "y"),
        ))
        assertEquals(setOf("/music/Course/a.mp3"), updated)
        // findByYtUrl is given only the video id and still finds the row.
        val linked = store.findByYtUrl("vidA")!!
        assertEquals(3, linked.playlistIndex)
        assertTrue(store.containsVideoId("vidA"))

        // updateLinks exported the public JSON; wipe a row and a link, then restore both from it.
        store.removeByPath("/music/Course/bb.mp3")
        AppDatabase.get(RuntimeEnvironment.getApplication()).historyDao().updateLink("/music/Course/a.mp3", "", "")
        // The removed row is in the JSON but not in the table, so there is one new entry; the
        // cleared link does not count as new.
        assertEquals(1, store.publicJsonNewEntryCount())
        // The import counts both the restored row and the restored link.
        assertEquals(2, store.importPublicJson())
        assertEquals("vidA", store.loadAll().first { it.filename == "a.mp3" }.videoId)
        assertEquals(2, store.count())
    }

    /** A link-less record of the public JSON that names by path a file the library holds by its document URI adds no row. */
    @Test
    fun aLinklessRecordMatchesTheRowOfItsDocumentUri() = runBlocking {
        // The same file is recorded first by its absolute path and exported, then re-added under
        // its document URI. The import must treat the two as one file.
        val abs = Environment.getExternalStorageDirectory().absolutePath + "/Music/a.mp3"
        store.append(entry("a").copy(localPath = abs))
        assertTrue(store.exportPublicJson())
        store.removeByPath(abs)
        store.append(entry("a").copy(localPath = "content://com.android.externalstorage.documents/tree/primary%3AMusic/document/primary%3AMusic%2Fa.mp3"))
        // No row is added, so the count stays at 1.
        assertEquals(0, store.importPublicJson())
        assertEquals(1, store.count())
    }

    @Test
    fun dismissedGroupOfThreeIsLeftOutOfDetectedIssues() = runBlocking {
        // All three entries share one videoId, so they form a single duplicate group of three.
        listOf("a", "bb", "ccc").forEach { store.append(entry(it, videoId = "same")) }
        val before = LibraryIssueDetector.detect(store.loadAll(), store.loadDismissedDuplicateKeys())
        assertEquals(3, before.duplicates.single().entries.size)

        // The dismissal is stored from the group's paths, and detect then leaves out the whole
        // group.
        store.dismissDuplicateGroup(before.duplicates.single().entries.map { it.localPath })
        val after = LibraryIssueDetector.detect(store.loadAll(), store.loadDismissedDuplicateKeys())
        assertTrue(after.duplicates.isEmpty())
    }

    @Test
    fun episodeNumberRenamesFileAndHistoryPath() = runBlocking {
        val dir = RuntimeEnvironment.getApplication().filesDir
        // The name starts with 12, the number that applyEpisodeNumber replaces.
        val file = java.io.File(dir, "12_talk.mp3").apply { writeText("x") }
        val e = entry("a").copy(localPath = file.absolutePath, filename = file.name)
        store.append(e)

        // The file on disk is renamed and the history path rewritten: 12 becomes 005.
        assertTrue(store.applyEpisodeNumber(e, 5, 1_000_000_000_000L))
        val renamed = java.io.File(dir, "005_talk.mp3")
        assertTrue(renamed.exists())
        assertEquals(listOf(renamed.absolutePath), store.loadAll().map { it.localPath })
        // Applying the same number to the renamed entry changes nothing and returns false.
        assertEquals(false, store.applyEpisodeNumber(store.loadAll().single(), 5, 0L))
    }
}
