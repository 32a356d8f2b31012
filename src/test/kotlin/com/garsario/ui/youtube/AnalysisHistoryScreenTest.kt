/*
 * Seeds two analyses into analysisHistoryDao the way the YouTube tab records a successful one,
 * then checks the history screen that the tab's icon opens. Both titles and the playlist's
 * item-count line must show. Tapping the playlist sends its link back to the YouTube route to be
 * analyzed again, and Clear empties both the screen and the table. Everything runs through
 * AppHarness.graph, whose repository, DAO, settings and route state the app also reads, so the
 * seeding is finished before the activity launches.
 */
package com.garsario.ui.youtube

import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.R
import com.garsario.core.model.DownloadType
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.SilenceMode
import com.garsario.data.db.AnalysisHistoryEntity
import com.garsario.ui.navigation.Routes
import com.garsario.ui.tapOn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalysisHistoryScreenTest {
    @Test
    fun analysesAreListedReopenedAndCleared() {
        val app = RuntimeEnvironment.getApplication()
        // Two analyses on the stand-in's server, each recorded as the YouTube tab records a successful one.
        runBlocking {
            // The single video is analyzed first and the playlist second; the playlist's result
            // has three items, which the playlist line below expects.
            for (link in listOf("https://youtu.be/sineLesson1", "https://www.youtube.com/playlist?list=PLsineLessons")) {
                val r = graph.youtubeRepo.analyze(graph.settings.youtubeApiUrl.first(), link, DownloadType.VIDEO,
                    PlaybackSpeed.NORMAL, SilenceMode.DISABLED)
                // isPlaylist and itemCount come from the analysis result, so the playlist's row is
                // stored with itemCount 3.
                graph.analysisHistoryDao.insert(AnalysisHistoryEntity(ytUrl = link, title = r.title, thumbnailUrl = r.thumbnail,
                    isPlaylist = r.type == "playlist", itemCount = r.items.size))
                graph.analysisHistoryDao.trimToRecent()
                // Keeps the two inserts a few milliseconds apart, so the playlist row is the later
                // of the two.
                Thread.sleep(5)
            }
        }
        // The history opens from the YouTube tab's icon.
        val activity = AppHarness.launch().get()
        AppHarness.idle(30_000) { app.getString(R.string.nav_youtube) in AppHarness.texts(activity) }
        tapOn(activity, app.getString(R.string.nav_youtube))
        AppHarness.idle(30_000) { "Analysis history" in AppHarness.texts(activity) }
        tapOn(activity, "Analysis history")
        // The expected line is the screen's playlist string formatted with 3, the stored item
        // count.
        val playlistLine = activity.getString(R.string.analysis_history_playlist, 3)
        AppHarness.idle(10_000) { AppHarness.texts(activity).containsAll(listOf("Sine Lesson One", "Sine Lessons", playlistLine)) }
        assertTrue(AppHarness.texts(activity).toString(), AppHarness.texts(activity).containsAll(listOf("Sine Lesson One", "Sine Lessons", playlistLine)))

        // Opening an entry hands its link to the YouTube tab below, which analyzes it again and shows.
        val lessons = "https://www.youtube.com/playlist?list=PLsineLessons"
        val analyzed = { runBlocking { graph.analysisHistoryDao.observeAll().first() }.map { it.ytUrl } }
        tapOn(activity, "Sine Lessons")
        // The link must be counted twice: once for the seeded row and once for the row the YouTube
        // tab records when it analyzes the link again.
        AppHarness.idle(30_000) { analyzed().count { it == lessons } == 2 && graph.currentRoute.value == Routes.YOUTUBE }
        assertEquals(Routes.YOUTUBE, graph.currentRoute.value)
        // The fresh record is expected at the head of observeAll's list.
        assertEquals(lessons, analyzed().first())

        // Setting the pending route reopens the history without going back through the tab's icon.
        graph.pendingDeepLinkRoute.value = Routes.ANALYSIS_HISTORY
        AppHarness.idle(5000) { "Sine Lesson One" in AppHarness.texts(activity) }
        tapOn(activity, app.getString(R.string.analysis_history_clear))
        AppHarness.idle(5000) { app.getString(R.string.analysis_history_empty) in AppHarness.texts(activity) }
        assertTrue(AppHarness.texts(activity).toString(), app.getString(R.string.analysis_history_empty) in AppHarness.texts(activity))
        // Clearing must empty the table itself, not just the list on screen.
        assertEquals(0, runBlocking { graph.analysisHistoryDao.observeAll().first().size })
    }
}
