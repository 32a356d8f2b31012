package com.garsario.ui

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
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Every semantics node of the Compose roots in the activity and its latest dialog. */
fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
    return roots.flatMap { views(it) }.filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/**
 * Taps, as a finger would, the innermost clickable node around the [index]-th (last by default) text or content
 * description [label] in the activity or its latest dialog, then lets the frames run.
 */
fun tapOn(activity: Activity, label: String, index: Int = -1) {
    val found = semanticsNodes(activity)
        .filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
            label in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    check(found.isNotEmpty()) { "no \"$label\" on screen: ${AppHarness.texts(activity)}" }
    generateSequence(found[if (index < 0) found.size + index else index]) { it.parent }
        .first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
    AppHarness.settle()
}

/** Taps on the app's screens under the harness, as a user's finger would. */
object ScreenTaps {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun labels(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + n.children.flatMap { labels(it) }

    /** Taps the innermost clickable node that shows [label], in the open dialog first. */
    fun tap(activity: Activity, label: String) {
        fun find(n: SemanticsNode): SemanticsNode? = n.children.firstNotNullOfOrNull { find(it) }
            ?: n.takeIf { SemanticsActions.OnClick in n.config && label in labels(n) }
        fun node() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
            .flatMap { views(it) }.filterIsInstance<ViewRootForTest>().firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        AppHarness.idle(5000) { node() != null }
        val node = node() ?: error("no '$label' on screen: ${AppHarness.texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        AppHarness.idle()
    }

    /** Answers the folder picker that the tap on [label] opens with [folder], as the system picker does. */
    fun pick(activity: Activity, label: String, folder: File) {
        tap(activity, label)
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(DocumentsStandIn.treeUri(folder)))
        AppHarness.idle(5000) { AppHarness.texts(activity).any { folder.name in it } }
    }
}

/**
 * Closes the app's activity and runs what that queues: Compose keeps its frame dispatcher across tests, and a frame
 * left queued (an animation, a cancelled collector) stalls the next test's screens.
 */
fun closeApp(controller: ActivityController<*>) {
    controller.pause().stop().destroy()
    AppHarness.settle()
}
