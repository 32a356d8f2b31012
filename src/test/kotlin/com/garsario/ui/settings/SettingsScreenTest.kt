package com.garsario.ui.settings

import com.garsario.AppHarness
import com.garsario.MainActivity
import com.garsario.R
import com.garsario.ui.navigation.Routes
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun theSettingsTabOpensFromTheStartAndAgainAfterARestart() {
        val app = RuntimeEnvironment.getApplication()
        val controller = AppHarness.launch(shadowOf(MainActivity.openIntent(app, Routes.SETTINGS, 6005)).savedIntent)
        val want = listOf(R.string.settings_title, R.string.settings_account, R.string.ai_provider_label).map { app.getString(it) }
        AppHarness.idle(5000) { AppHarness.texts(controller.get()).containsAll(want) }
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
        controller.recreate()
        AppHarness.settle()
        assertTrue(AppHarness.texts(controller.get()).toString(), AppHarness.texts(controller.get()).containsAll(want))
    }
}
