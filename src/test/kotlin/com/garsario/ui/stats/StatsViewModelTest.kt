/*
 * Checks the stats screen's numbers. StatsViewModel turns history entries and recorded searches
 * into ranked lists once loading ends. Entries go in through the graph's downloadHistory, and
 * searches through searchStats.record with a source of youtube or library. The second test types
 * into the download history screen's search field through Compose semantics actions, stepping the
 * main looper by hand. Only the text that stays long enough must be recorded as a library search.
 */
package com.garsario.ui.stats

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.garsario.AppHarness
import com.garsario.GarsaRioApp
import com.garsario.MainActivity
import com.garsario.core.model.HistoryEntry
import com.garsario.ui.navigation.Routes
import com.garsario.ui.semanticsNodes
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatsViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarsaRioApp

    /** Groups by playlist, else by folder, largest first; searches counted per source. */
    @Test
    fun statsOfGroupsAndSearches() {
        AppHarness.launch()
        val graph = app.graph
        runBlocking {
            fun e(name: String, folder: String, playlist: String = "") = HistoryEntry("", name, "", "$name.m4a", "/music/$folder/$name.m4a",
                sizeBytes = 1000, qualityCode = "audio", isAudio = true, downloadedAt = "2024-01-01T00:00:00Z", subFolder = folder, playlistUrl = playlist)
            // Three entries share one playlist URL in Lessons, two in Talks have none, and g has
            // an empty folder. At 1000 bytes each this gives Lessons (3 files, 3000 bytes) and
            // Talks (2 files, 2000 bytes), and g forms no group.
            listOf(e("a", "Lessons", "https://www.youtube.com/playlist?list=PLsineLessons"), e("b", "Lessons", "https://www.youtube.com/playlist?list=PLsineLessons"),
                e("c", "Lessons", "https://www.youtube.com/playlist?list=PLsineLessons"), e("d", "Talks"), e("f", "Talks"), e("g", "")).forEach { graph.downloadHistory.append(it) }
            // "sine" twice and "talk" once go to youtube, and "lesson" once to library, so counts
            // are kept per query within each source.
            listOf("sine" to "youtube", "sine" to "youtube", "talk" to "youtube", "lesson" to "library").forEach { (q, s) -> graph.searchStats.record(q, s) }
        }
        val vm = StatsViewModel(app)
        AppHarness.idle(10_000) { !vm.loading.value }
        assertEquals(listOf(Triple("Lessons", 3, 3000L), Triple("Talks", 2, 2000L)), vm.topDownloaded.value.map { Triple(it.name, it.fileCount, it.totalBytes) })
        // Only the Lessons entries carry a playlist URL, so it is the only playlist listed.
        assertEquals(listOf("Lessons"), vm.topPlaylists.value.map { it.name })
        assertEquals(listOf("sine" to 2, "talk" to 1), vm.topYoutubeSearches.value.map { it.query to it.count })
        assertEquals(listOf("lesson"), vm.topLibrarySearches.value.map { it.query })
    }

    /** Typed into the download history's search field, a search counts as a library search once typing settles. */
    @Test
    fun aSettledLibrarySearchIsCounted() {
        // The savedIntent of openIntent starts the activity directly on the download history
        // route.
        val activity = AppHarness.launch(shadowOf(MainActivity.openIntent(app, Routes.DOWNLOAD_HISTORY, 6011)).savedIntent).get()
        fun field() = semanticsNodes(activity).firstOrNull { SemanticsActions.SetText in it.config }
        AppHarness.idle(30_000) { field() != null }
        // Keystrokes a tenth of a second apart: only the last text stays long enough to count.
        for (typed in listOf("le", "less", "lesson")) {
            field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(typed))
            // Each keystroke advances the looper by 100 ms. That is short enough that "le" and
            // "less" are replaced before they are counted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val library = { runBlocking { app.graph.searchStats.topLibraryQueries() }.map { it.query to it.count } }
        // Waits for any count to appear, then requires exactly "lesson" once.
        AppHarness.idle(30_000) { library().isNotEmpty() }
        assertEquals(listOf("lesson" to 1), library())
    }
}
