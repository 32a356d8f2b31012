/*
 * Builds a small card tree of fake .mp3 files and checks JocOrganizer's renumbering, its moving of
 * empty files and folders, the timestamps it sets, and its snapshot, report and CSV.
 */
package com.garsario.core.joc

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class JocOrganizerTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun mp3(dir: File, name: String, bytes: Int = 10) =
        File(dir, name).apply { parentFile.mkdirs(); writeBytes(ByteArray(bytes)) }

    @Test
    fun renumbersFilesAcrossTheTreeAndSetsTimesInStepsOf90Seconds() {
        val root = tmp.newFolder("card")
        // The numbers in the names, Arabic-Indic or ASCII, set the order; the zero-byte file
        // counts as corrupt.
        mp3(root, "ب 2.mp3"); mp3(root, "١ - أ.mp3"); mp3(root, "خالي.mp3", 0)
        mp3(File(root, "درس"), "ج 128kbps ٣.mp3")
        File(root, "فارغ").mkdirs()
        val now = 1_700_000_000_000L

        val out = JocOrganizer {}.organize(root, now)

        // Three items are ordered, one corrupt file and one empty folder are found, and both of
        // those end up in CORRUPT_DIR.
        assertEquals(listOf(3, 1, 1), listOf(out.ordered, out.corruptFiles, out.emptyDirs))
        assertEquals(listOf("001 - أ.mp3", "001 - درس", "002 - ب.mp3", JocOrganizer.CORRUPT_DIR), root.list()!!.sorted())
        assertEquals(listOf("خالي.mp3", "فارغ"), File(root, JocOrganizer.CORRUPT_DIR).list()!!.sorted())
        // Times step back 90 s per number from now: the item numbered 002 gets now − 180000 ms.
        assertEquals(now - 2 * 90_000, File(root, "002 - ب.mp3").lastModified())
        // The snapshot maps each new path back to its old name.
        assertEquals("ب 2.mp3", out.snapshot[File(root, "002 - ب.mp3").absolutePath])
        // The kbps tag is not taken for the number; the tree lists the corrupt folder too.
        assertEquals(listOf("001 - ج 128kbps.mp3", "خالي.mp3", "001 - أ.mp3", "002 - ب.mp3"), out.report.map { it.name })
        assertEquals("1,${File(root, "001 - درس/001 - ج 128kbps.mp3").absolutePath},001 - ج 128kbps.mp3", out.csv.lines()[1])
    }

    @Test
    fun theNumberIsTakenOutOfTheTitleAndNotOutOfATag() {
        assertEquals(12 to "سورة 128kbps", JocOrganizer.extractSeqAndTitle("سورة 128kbps 12"))
    }
}
