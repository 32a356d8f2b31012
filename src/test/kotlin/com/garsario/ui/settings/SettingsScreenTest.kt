package com.garsario.ui.settings

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garsario.AppHarness
import com.garsario.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    @Test
    fun theSettingsTabOpensFromTheStartAndAgainAfterARestart() {
        val app = RuntimeEnvironment.getApplication()
        val controller = AppHarness.launch()
        // Tap the bottom bar's Settings tab.
        fun find() = views(controller.get().window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == app.getString(R.string.nav_settings) } }
        AppHarness.idle(10_000) { find() != null }
        generateSequence(find()!!) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        val want = listOf(R.string.settings_title, R.string.settings_account, R.string.ai_provider_label).map { app.getString(it) }
        AppHarness.idle(10_000) { AppHarness.texts(controller.get()).containsAll(want) }
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
        controller.recreate()
        AppHarness.idle(10_000) { AppHarness.texts(controller.get()).containsAll(want) }
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
    }
}
