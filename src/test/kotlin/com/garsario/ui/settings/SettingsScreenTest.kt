package com.garsario.ui.settings

import com.garsario.AppHarness
import com.garsario.R
import com.garsario.ui.tapOn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun theSettingsTabOpensFromTheStartAndAgainAfterARestart() {
        val app = RuntimeEnvironment.getApplication()
        val controller = AppHarness.launch()
        // Tap the bottom bar's Settings tab.
        val label = app.getString(R.string.nav_settings)
        AppHarness.idle(10_000) { label in AppHarness.texts(controller.get()) }
        tapOn(controller.get(), label)
        val want = listOf(R.string.settings_title, R.string.settings_account, R.string.ai_provider_label).map { app.getString(it) }
        AppHarness.idle(10_000) { AppHarness.texts(controller.get()).containsAll(want) }
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
        controller.recreate()
        AppHarness.idle(10_000) { AppHarness.texts(controller.get()).containsAll(want) }
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
    }
}
