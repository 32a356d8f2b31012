/*
 * Runs the YouTube tab's Compose UI under Robolectric from the app's launch. It covers a pasted
 * link analyzed into its result card, a channel shared by intent and then matched to a local
 * folder, a shared playlist analyzed on arrival, and a playlist that repeats one video. Helpers
 * walk the window's View tree down to the Compose roots and their semantics nodes, both to set the
 * link field's text and to read a node's bounds, while sees waits for texts and forces layout
 * passes. Expected titles and sizes come from AppHarness.youtube's videos and files, and each test
 * ends with closeApp.
 */
package com.garsario.ui.youtube

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.garsario.AppHarness
import com.garsario.R
import com.garsario.core.model.HistoryEntry
import com.garsario.ui.closeApp
import com.garsario.ui.tapOn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class YoutubeScreenTest {
    /**
     * Flattens the View tree depth-first, with each parent before its children; the Compose roots
     * are picked out of this list.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Does the same flattening over a semantics node and all its descendants.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Waits up to a minute for every wanted text, then asserts it.
     */
    private fun sees(controller: org.robolectric.android.controller.ActivityController<*>, vararg want: String) {
        AppHarness.idle(60_000) {
            // Under Robolectric the layout that Compose asks for after the phase's transition isn't always run; a layout
            // pass, as a device's next frame, lets it measure the result list.
            views(controller.get().window.decorView).forEach { it.requestLayout() }
            AppHarness.texts(controller.get()).containsAll(want.toList())
        }
        // Checks again after the wait, so a timeout fails with the texts that were on screen in
        // its message.
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want.toList()))
    }

    /** From the app's start: opens the YouTube tab, pastes [link] into the link field and taps Analyze. */
    private fun analyzePasted(link: String): org.robolectric.android.controller.ActivityController<*> {
        val controller = AppHarness.launch()
        tapOn(controller.get(), RuntimeEnvironment.getApplication().getString(R.string.nav_youtube))
        // The field's label and the button must be on screen before the field is looked up.
        sees(controller, "Analyze link", "Analyze")
        // Paste the link into the link field.
        views(controller.get().window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(link))
        // Lets the new text reach the view model and recompose before Analyze reads it.
        AppHarness.settle()
        tapOn(controller.get(), "Analyze")
        return controller
    }

    @Test
    fun theTabAnalyzesAPastedLinkIntoItsResultCard() {
        val controller = analyzePasted("https://youtu.be/sineLesson1")
        val stand = AppHarness.youtube
        // The expected size is the length of the file that AppHarness.youtube gives for videos[0]
        // under "18", passed through formatBytes.
        sees(controller, "Sine Lesson One", "Sine Waves", formatBytes(stand.file(stand.videos[0], "18").length()))
        closeApp(controller)
    }

    /** A channel matched to its local folder: the row that plays the local files shows in the content, below the top bar. */
    @Test
    fun theFolderMatchPlayRowIsBelowTheTopBar() {
        val app = RuntimeEnvironment.getApplication()
        val folder = "Uploads from Sine Waves"
        val stand = AppHarness.youtube
        // Copies two of the channel's videos into Music/<folder> as their "140" files and records
        // each in the download history under that folder, so the match below counts 2 local files.
        listOf(stand.videos[2], stand.videos[0]).forEach { v ->
            val f = File(Environment.getExternalStorageDirectory(), "Music/$folder/${v.title}.m4a")
                .apply { parentFile!!.mkdirs(); writeBytes(stand.file(v, "140").readBytes()) }
            runBlocking { AppHarness.graph.downloadHistory.append(HistoryEntry(v.id, v.title, "", f.name, f.path, v.seconds.toLong(),
                f.length(), "audio", true, "", folder)) }
        }
        // The channel's link arrives as a shared text intent, which opens the tab and analyzes the
        // link.
        val controller = AppHarness.launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/@sinewaves"))
        sees(controller, "Match local folder")
        tapOn(controller.get(), "Match local folder")
        val play = app.getString(R.string.youtube_play_local)
        sees(controller, play, controller.get().getString(R.string.youtube_local_files, 2))
        // Finds the first semantics node whose content description contains label and returns its
        // bounds in the window.
        fun top(label: String) = views(controller.get().window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { label in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.boundsInWindow
        // The play row's top must not lie above the bottom of the top bar's Analysis history icon.
        assertTrue(top(play).toString(), top(play).top >= top("Analysis history").bottom)
        closeApp(controller)
    }

    @Test
    fun aSharedLinkOpensTheTabAndIsAnalyzed() {
        // The link follows other words in the shared text, and the tab must still find and analyze
        // it.
        val controller = AppHarness.launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Listen: https://www.youtube.com/playlist?list=PLtalks"))
        // The shared playlist has two items, and its result offers Download all.
        sees(controller, "Talks", "2 items", "Download all")
        closeApp(controller)
    }

    /** A playlist that lists one video twice shows it in two rows. */
    @Test
    @Config(qualifiers = "h1400dp")
    fun aPlaylistListingAVideoTwiceShowsBothRows() {
        // The test's h1400dp height gives the result list room to lay out both rows.
        val controller = analyzePasted("https://www.youtube.com/playlist?list=PLrepeats")
        sees(controller, "Repeats", "2 items", "Sine Lesson One")
        // Exactly two rows: one for each listing of the same video, not one per distinct video.
        assertEquals(2, AppHarness.texts(controller.get()).count { it == "Sine Lesson One" })
        closeApp(controller)
    }
}
