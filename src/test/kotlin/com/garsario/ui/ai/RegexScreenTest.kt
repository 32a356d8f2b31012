/*
 * Drives the regex rename tool from the launched activity, answering its folder picker through
 * ScreenTaps.pick and checking the screen texts and the folder on disk. The AI settings are stored
 * for the whole run, so the test sets them first and the After method restores them.
 */
package com.garsario.ui.ai

import android.os.Environment
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.R
import com.garsario.ui.ScreenTaps.pick
import com.garsario.ui.ScreenTaps.tap
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the app's start: the regex card, a picked folder, Generate without a key, then the local renames. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RegexScreenTest {
    /** The AI settings outlive the test: back to their defaults. */
    @After fun defaults() = runBlocking { graph.settings.setAiProvider("LOCAL"); graph.settings.setApiKey("") }

    @Test
    fun generateWithoutAKeyShowsTheMessageAndLocalNamesAreApplied() {
        // A cloud provider with an empty key makes Generate stop at the missing-key message.
        runBlocking { graph.settings.setAiProvider("GROQ"); graph.settings.setApiKey("") }
        val dir = File(Environment.getExternalStorageDirectory(), "Lessons").apply { mkdirs() }
        // Each file's content is just its own name.
        listOf("الدرس ١.mp3", "الدرس ٢.mp3").forEach { File(dir, it).writeText(it) }
        val activity = AppHarness.launch().get()
        tap(activity, activity.getString(R.string.tab_tools))
        tap(activity, activity.getString(R.string.regex_tool))
        pick(activity, activity.getString(R.string.regex_pick_folder), dir)
        // The local suggestion for the second file appears as soon as the folder is read, before
        // any Generate.
        AppHarness.idle(5000) { "→ الحلقة 02.mp3" in AppHarness.texts(activity) }

        tap(activity, activity.getString(R.string.regex_generate))
        val message = "اختر مزوّد AI وأدخل المفتاح من الإعدادات أولاً."
        AppHarness.idle(5000) { message in AppHarness.texts(activity) }
        assertTrue(AppHarness.texts(activity).toString(), message in AppHarness.texts(activity))

        tap(activity, activity.getString(R.string.regex_wave))
        tap(activity, activity.getString(R.string.media0_delete_confirm))
        // The wait needs both things: the folder still has two entries, and the first file is
        // renamed.
        AppHarness.idle(5000) { dir.list()!!.size == 2 && "الحلقة 01.mp3" in dir.list()!! }
        assertEquals(setOf("الحلقة 01.mp3", "الحلقة 02.mp3"), dir.list()!!.toSet())
    }
}
