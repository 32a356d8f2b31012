/*
 * Drives the favourites screen end to end. Two local tone files are made with ffmpeg and added to
 * the download history, one of them is marked a local favourite, and one YouTube favourite is
 * stored. The activity is then opened straight on the favourites route. The test checks the tab
 * counts, plays the local favourite through the activity's PlayerViewModel, then deletes the local
 * favourite and the YouTube one, reading the DAO after each step. The tab labels are format
 * strings that carry a count, so every check on a count rebuilds the label with the expected
 * number.
 */
package com.garsario.ui.favorites

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.garsario.AppHarness
import com.garsario.AppHarness.graph
import com.garsario.MainActivity
import com.garsario.R
import com.garsario.core.model.HistoryEntry
import com.garsario.data.db.YoutubeFavoriteEntity
import com.garsario.ui.navigation.Routes
import com.garsario.ui.player.PlayerViewModel
import com.garsario.ui.tapOn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The favourites screen under the harness: YouTube and local favourites listed, a local one played, both removed. */
@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
    /**
     * Writes a 20-second sine tone into the Robolectric temp folder and points the entry's
     * localPath at that real file, so the player has something it can decode. A non-zero exit from
     * ffmpeg fails the test here.
     */
    private fun entry(name: String): HistoryEntry {
        val f = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("music").toFile(), "$name.mp3")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=20", f.path).inheritIO().start().waitFor())
        return HistoryEntry(videoId = name, title = name, ytUrl = "", filename = f.name, localPath = f.path, qualityCode = "a",
            isAudio = true, downloadedAt = "2026-01-01T00:00:00Z", source = "local")
    }

    @Test
    fun favouritesAreListedPlayedAndRemoved() {
        val fav = entry("kept tune"); val plain = entry("plain tune")
        runBlocking {
            graph.downloadHistory.append(fav); graph.downloadHistory.append(plain)
            graph.favoritesDao.setLocalFavorite(fav.localPath, true)
            graph.favoritesDao.insertYtFavorite(YoutubeFavoriteEntity("sineLesson2", "Sine Lesson Two", "https://www.youtube.com/watch?v=sineLesson2"))
        }
        val app = RuntimeEnvironment.getApplication()
        // openIntent returns a pending intent, and the shadow's savedIntent gives back the intent
        // it wraps. The activity is launched with that intent, the way a tap on the pending intent
        // would open it.
        val activity = AppHarness.launch(shadowOf(MainActivity.openIntent(app, Routes.FAVORITES, 6010)).savedIntent).get()
        fun yt(n: Int) = activity.getString(R.string.fav_tab_youtube, n)
        fun files(n: Int) = activity.getString(R.string.fav_tab_local, n)
        AppHarness.idle(5000) { "Sine Lesson Two" in AppHarness.texts(activity) }
        // On failure, the message lists every text on screen.
        assertTrue(AppHarness.texts(activity).toString(), AppHarness.texts(activity).containsAll(listOf(yt(1), files(1), "Sine Lesson Two")))

        tapOn(activity, files(1))
        // Only the marked entry is listed on the local tab; the plain entry is in the history but
        // was never marked a favourite.
        assertTrue("kept tune" in AppHarness.texts(activity) && "plain tune" !in AppHarness.texts(activity))
        tapOn(activity, "Play")
        // This asks the activity's ViewModelStore for the player model. The isPlaying check relies
        // on the screen using that same instance.
        val player = ViewModelProvider(activity as ComponentActivity)[PlayerViewModel::class.java]
        AppHarness.idle(5000) { player.state.value.isPlaying }
        assertTrue(player.state.value.isPlaying)

        // Index 0 taps the first Delete control that is shown.
        tapOn(activity, "Delete", 0)
        AppHarness.idle(5000) { files(0) in AppHarness.texts(activity) }
        assertTrue(runBlocking { graph.favoritesDao.observeLocalFavorites().first() }.isEmpty())
        // Removing a favourite must leave the file's download history entry in place.
        assertTrue(runBlocking { graph.downloadHistory.observeAll().first() }.any { it.localPath == fav.localPath })

        tapOn(activity, yt(1))
        tapOn(activity, "Delete", 0)
        AppHarness.idle(5000) { yt(0) in AppHarness.texts(activity) }
        // isYtFavorite returns a count here, so 0 means the row is gone.
        assertEquals(0, runBlocking { graph.favoritesDao.isYtFavorite("sineLesson2") })
    }
}
