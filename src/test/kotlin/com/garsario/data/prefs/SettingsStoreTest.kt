/*
 * Writes one value of each kind through SettingsStore and reads it back through its flows and
 * getters. It then checks that the clearing calls empty their lists.
 * AndroidKeyStoreStandIn.install runs before the store is built.
 */
package com.garsario.data.prefs

import android.app.Application
import com.garsario.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoreTest {

    /** Each pair below was once written under one key or format and read under another. */
    @Test
    fun writtenSettingsReadBack() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val s = SettingsStore(RuntimeEnvironment.getApplication())
        // The settings outlive the test (one DataStore per process); the jobs of other tests saved presets there.
        s.presets.first().keys.forEach { s.deletePreset(it) }
        s.setConcurrentDownloads(4)
        s.setAdLastShown(7)
        s.setAdFrequencyMultiplier(3)
        s.savePreset("fast", "{\"a\":1}")
        s.addYtSearchHistory("quran")
        // The item is marked done under folder Folder; completedItemsFor returns only the video
        // id, not the file name.
        s.markPlaylistItemDone("Folder", "vid1", "a.mp3")
        s.setLastAutoScanEpoch(123L)

        assertEquals(4, s.concurrentDownloads.first())
        assertEquals(7, s.adLastShown.first())
        assertEquals(3, s.adFrequencyMultiplier.first())
        // Exactly one preset is left, because the earlier ones were deleted above.
        assertEquals(mapOf("fast" to "{\"a\":1}"), s.presets.first())
        assertEquals(listOf("quran"), s.ytSearchHistory.first())
        assertEquals(setOf("vid1"), s.completedItemsFor("Folder"))
        assertEquals(123L, s.lastAutoScanEpoch.first())

        s.clearYtSearchHistory()
        // Completed items are cleared per folder.
        s.clearCompletedItems("Folder")
        assertTrue(s.ytSearchHistory.first().isEmpty())
        assertTrue(s.completedItemsFor("Folder").isEmpty())
    }
}
