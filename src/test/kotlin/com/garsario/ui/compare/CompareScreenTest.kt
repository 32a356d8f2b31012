package com.garsario.ui.compare

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.R
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** From the app's start: the home card opens compare, the pickers answer, compare runs, a chip filters, a row is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CompareScreenTest {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun labels(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap { labels(it) }

    /** Taps the innermost clickable node that shows [label], in the open dialog first. */
    private fun tap(activity: Activity, label: String) {
        fun find(n: SemanticsNode): SemanticsNode? = n.children.firstNotNullOfOrNull { find(it) }
            ?: n.takeIf { SemanticsActions.OnClick in n.config && label in labels(n) }
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
        val node = roots.flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
            .firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        AppHarness.idle()
    }

    /** Answers the folder picker the tap on [label] opens with [folder]. */
    private fun pick(activity: Activity, label: String, folder: File) {
        tap(activity, label)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(DocumentsStandIn.treeUri(folder)))
        AppHarness.idle(5000) { folder.name in AppHarness.texts(activity) }
    }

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
        val summary = activity.getString(R.string.compare_summary, 7)
        AppHarness.idle(10000) { summary in AppHarness.texts(activity) }
        val texts = AppHarness.texts(activity)
        assertTrue(texts.toString(), activity.getString(R.string.compare_only_a_count, 3) in texts && "new.txt" in texts)

        tap(activity, "only A (3)")
        assertEquals(listOf("extra.txt", "song.wav", "sub/inner.txt"), AppHarness.texts(activity).filter { '.' in it && it in listOf(
            "extra.txt", "song.wav", "sub/inner.txt", "new.txt", "same.txt", "diff.txt") })

        tap(activity, activity.getString(R.string.compare_delete_in_a))
        tap(activity, activity.getString(R.string.general_delete))
        AppHarness.idle(5000) { !File(a, "extra.txt").exists() && "extra.txt" !in AppHarness.texts(activity) }
        assertFalse(File(a, "extra.txt").exists())
        assertEquals(listOf("song.wav", "sub/inner.txt"), AppHarness.texts(activity).filter { it == "song.wav" || it.endsWith(".txt") })
    }
}
