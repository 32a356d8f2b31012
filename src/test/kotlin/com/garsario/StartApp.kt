package com.garsario

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (build/start.sh): the app as a user opens it here, against the stand-ins. Prints the
 * texts on screen and saves target/screenshots/start.png. Not one of the tests (surefire's default names
 * leave it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = AppHarness.launch().get()
        AppHarness.idle(2000) { false }
        println("Supabase stand-in: ${AppHarness.supabase.url}")
        println("On screen: " + AppHarness.texts(activity).joinToString(" | "))
        println("Screenshot: " + AppHarness.screenshot(activity, "start").absolutePath)
    }
}
