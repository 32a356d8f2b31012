/*
 * Checks, under Robolectric with a plain Application instead of the harness app, that generated
 * string ids resolve to their texts.
 */
package com.garsario

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun firstCommitIdsResolveToTheirText() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(0x7f100018, R.string.app_name)
        assertEquals("GarsaRio", ctx.getString(R.string.app_name))
        // The format's two arguments land in order: 3 and 7 give "3 / 7".
        assertEquals("3 / 7", ctx.getString(R.string.progress_format, 3, 7))
    }
}
