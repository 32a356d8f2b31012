/*
 * Runs compare end to end from the launched activity on the folders made by makeFolders. Both
 * pickers are answered through ScreenTaps.pick, and the test checks the screen's texts and the
 * files on disk. Leftovers snapshots jobs and presets before the test and removes what was added
 * after it.
 */
package com.garsario.ui.compare

import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.R
import com.garsario.ui.ScreenTaps.pick
import com.garsario.ui.ScreenTaps.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the app's start: the home card opens compare, the pickers answer, compare runs, a chip filters, a row is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CompareScreenTest {
    private lateinit var leftovers: Leftovers

    @Before fun note() { leftovers = Leftovers() }
    @After fun clean() = leftovers.remove()

    @Test
    fun comparesTwoPickedFoldersFiltersAndDeletes() {
        val (a, b) = makeFolders()
        val activity = AppHarness.launch().get()
        tap(activity, activity.getString(R.string.tab_tools))
        tap(activity, activity.getString(R.string.home_compare_card_title))
        assertEquals("compare", graph.currentRoute.value)
        pick(activity, activity.getString(R.string.compare_pick_a), a)
        pick(activity, activity.getString(R.string.compare_pick_b), b)
        tap(activity, activity.getString(R.string.compare_action))
        // Seven rows in all: diff.txt, extra.txt, new.txt, same.txt, song.wav, sub and
        // sub/inner.txt.
        val summary = activity.getString(R.string.compare_summary, 7)
        AppHarness.idle(10000) { summary in AppHarness.texts(activity) }
        val texts = AppHarness.texts(activity)
        // Three rows exist only in A: extra.txt, song.wav and sub/inner.txt.
        assertTrue(texts.toString(), activity.getString(R.string.compare_only_a_count, 3) in texts && "new.txt" in texts)

        tap(activity, "only A (3)")
        // Only the known file names are kept from the screen texts, so the check ignores every
        // other label.
        assertEquals(listOf("extra.txt", "song.wav", "sub/inner.txt"), AppHarness.texts(activity).filter { '.' in it && it in listOf(
            "extra.txt", "song.wav", "sub/inner.txt", "new.txt", "same.txt", "diff.txt") })

        // tap acts on the first matching node in tree order, which is the extra.txt row's delete
        // button.
        tap(activity, activity.getString(R.string.compare_delete_in_a))
        tap(activity, activity.getString(R.string.general_delete))
        AppHarness.idle(5000) { !File(a, "extra.txt").exists() && "extra.txt" !in AppHarness.texts(activity) }
        assertFalse(File(a, "extra.txt").exists())
        // After the delete, only the other two A-only rows remain.
        assertEquals(listOf("song.wav", "sub/inner.txt"), AppHarness.texts(activity).filter { it == "song.wav" || it.endsWith(".txt") })
    }
}
