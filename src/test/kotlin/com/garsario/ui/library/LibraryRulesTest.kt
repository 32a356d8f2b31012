/*
 * Checks detectLibraryIssues directly, with no Android runtime. Duplicates are grouped by a shared
 * video id, and a dismissal is keyed on a pair of paths. Incomplete playlists come from gaps in
 * the numbering or from a list parameter in the link.
 */
package com.garsario.ui.library

import com.garsario.core.model.HistoryEntry
import com.garsario.data.history.LibraryIssueDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The detection rules the library issues screen rests on. */
class LibraryRulesTest {
    /**
     * The title and filename are both the last segment of the path.
     */
    private fun e(path: String, videoId: String = "", ytUrl: String = "") = HistoryEntry(videoId, path.substringAfterLast('/'), ytUrl,
        path.substringAfterLast('/'), path, qualityCode = "audio", isAudio = true, downloadedAt = "2024-01-01T00:00:00Z")

    @Test
    fun aDuplicateGroupReturnsWhenANewCopyJoinsADismissedPair() {
        val a = e("/m/A/x.mp3", "v"); val b = e("/m/B/x.mp3", "v"); val c = e("/m/C/x.mp3", "v")
        // Dismissing the pair hides a group of exactly those two entries. Adding a third copy, c,
        // brings the group back with all three.
        val dismissed = setOf(LibraryIssueDetector.duplicatePairKey(a.localPath, b.localPath))
        assertTrue(detectLibraryIssues(listOf(a, b), dismissed).duplicates.isEmpty())
        assertEquals(3, detectLibraryIssues(listOf(a, b, c), dismissed).duplicates.single().entries.size)
    }

    @Test
    fun incompletePlaylistsComeFromNumberGapsOrAPlaylistLink() {
        // Worked cases: Gaps has 1, 2, 4 and 5, so 3 is reported missing. Two (1 and 3) and Far
        // (1, 2 and 400) are not reported. Linked has no numbers but carries list=PLx, so it is
        // reported with no missing numbers and a playlist URL built from that id.
        val gaps = listOf(1, 2, 4, 5).map { e("/m/Gaps/0$it x.mp3") }
        val twoNumbers = listOf(1, 3).map { e("/m/Two/0$it x.mp3") }
        val farApart = listOf("01", "02", "400").map { e("/m/Far/$it x.mp3") }
        val linked = listOf("a", "b").map { e("/m/Linked/$it.mp3", ytUrl = "https://www.youtube.com/watch?v=$it&list=PLx&index=1") }
        val found = detectLibraryIssues(gaps + twoNumbers + farApart + linked, emptySet()).incompletePlaylists
        assertEquals(listOf("Gaps" to listOf(3), "Linked" to emptyList<Int>()), found.map { it.subFolder to it.missingNumbers })
        assertEquals("https://www.youtube.com/playlist?list=PLx", found.last().ytPlaylistUrl)
    }
}
