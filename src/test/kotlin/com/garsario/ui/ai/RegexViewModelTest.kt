/*
 * Exercises the rename view model without the screen. picked builds the folder, stores the AI
 * settings and waits until every file is listed. renameAll runs the rename and returns its count.
 * A second view model restores the earlier selection, which the restore check relies on.
 */
package com.garsario.ui.ai

import android.os.Environment
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.stubs.DocumentsStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The regex rename tool as its screen drives it: pick a folder, suggestions, rename through SAF. */
@RunWith(RobolectricTestRunner::class)
class RegexViewModelTest {
    /** The AI settings outlive the test: back to their defaults. */
    @After fun defaults() = runBlocking { graph.settings.setAiProvider("LOCAL"); graph.settings.setApiKey("") }

    /**
     * Numbers 1, 2 and 10 test zero-padding to two digits. notes.mp3 has no episode number, so its
     * suggestion stays its own name.
     */
    private val names = listOf("Ep 1 - Pilot.mp3", "Ep 2 - The Road.mp3", "Ep 10 - Home.mp3", "notes.mp3")

    /** A folder of episode files, its view model with the folder picked, and the AI settings given. */
    private fun picked(provider: String, key: String): Pair<File, RegexViewModel> {
        runBlocking { graph.settings.setAiProvider(provider); graph.settings.setApiKey(key) }
        val dir = File(Environment.getExternalStorageDirectory(), "Series").apply { mkdirs() }
        names.forEach { File(dir, it).writeText(it) }
        val vm = RegexViewModel(RuntimeEnvironment.getApplication())
        vm.onFolderPicked(DocumentsStandIn.treeUri(dir))
        AppHarness.idle(5000) { vm.ui.value.items.size == names.size }
        return dir to vm
    }

    private fun renameAll(vm: RegexViewModel): Int {
        var done = -1
        // This is the view model's own apply, which takes a callback with the count, not the scope
        // function. done starts at -1 so the wait ends only on a reported count, zero included.
        vm.apply { done = it }
        AppHarness.idle(5000) { done >= 0 }
        return done
    }

    @Test
    fun localSuggestionsRenameTheSelectedEpisodes() {
        val (dir, vm) = picked("LOCAL", "")
        // The prefix replaces Ep and pads the number: Ep 1 - Pilot becomes Episode 01 - Pilot,
        // while Ep 10 keeps its two digits.
        vm.setPrefix("Episode")
        assertEquals(names.zip(listOf("Episode 01 - Pilot.mp3", "Episode 02 - The Road.mp3", "Episode 10 - Home.mp3", "notes.mp3")).toMap(),
            vm.ui.value.items.associate { it.original to it.suggested })
        vm.onSelect(vm.ui.value.items.indexOfFirst { it.original == "Ep 10 - Home.mp3" }, false)
        // The screen made again restores the cleared row as cleared.
        val restored = RegexViewModel(RuntimeEnvironment.getApplication())
        AppHarness.idle(5000) { restored.ui.value.items.size == names.size }
        assertEquals(listOf("Ep 10 - Home.mp3"), restored.ui.value.items.filterNot { it.selected }.map { it.original })
        // Two renames: four rows, minus the cleared Ep 10, minus notes.mp3, whose suggestion
        // equals its name.
        assertEquals(2, renameAll(vm))
        assertEquals(setOf("Episode 01 - Pilot.mp3", "Episode 02 - The Road.mp3", "Ep 10 - Home.mp3", "notes.mp3"),
            dir.list()!!.toSet())
    }

    @Test
    fun aCloudProviderSuggestsNamesThroughTheStandIn() {
        val (dir, vm) = picked("ANTHROPIC", "user-key")
        vm.suggestAi()
        // The AI call runs as a background task. The wait needs it gone and the loading flag down.
        AppHarness.idle(10000) { graph.backgroundTasks.value.isEmpty() && !vm.ui.value.loading }
        assertEquals(null, vm.ui.value.message)
        assertEquals(names.zip(listOf("الحلقة 01 - Pilot.mp3", "الحلقة 02 - The Road.mp3", "الحلقة 10 - Home.mp3", "notes.mp3")).toMap(),
            vm.ui.value.items.associate { it.original to it.suggested })
        // Three renames: all rows stay selected, and only notes.mp3 keeps its name.
        assertEquals(3, renameAll(vm))
        assertEquals(setOf("الحلقة 01 - Pilot.mp3", "الحلقة 02 - The Road.mp3", "الحلقة 10 - Home.mp3", "notes.mp3"), dir.list()!!.toSet())
    }
}
