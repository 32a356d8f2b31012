/*
 * Exercises the YouTube jobs of the repository wired up by AppHarness. It covers analysing video,
 * playlist and channel links, searching, and sizing each format and each playlist item. Every
 * expected value is read back from AppHarness.youtube. repo and stand are getters, so each access
 * goes to AppHarness at that moment. apiUrl reads the server URL from settings.
 */
package com.garsario.data.repo

import com.garsario.AppHarness
import com.garsario.core.model.DownloadType
import com.garsario.core.model.ItemType
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.SilenceMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The YouTube jobs of the repository as the app joins it (AppGraph.youtubeRepo), against the stand-in services. */
@RunWith(RobolectricTestRunner::class)
class YoutubeJobsTest {
    private val repo get() = AppHarness.graph.youtubeRepo
    private val stand get() = AppHarness.youtube
    private fun apiUrl() = runBlocking { AppHarness.graph.settings.youtubeApiUrl.first() }

    @Test
    fun analyzesVideoAndPlaylistLinksOnTheServerAndHere() = runBlocking {
        val video = repo.analyze(apiUrl(), "https://youtu.be/sineLesson1", DownloadType.VIDEO, PlaybackSpeed.NORMAL, SilenceMode.DISABLED)
        assertEquals("Sine Lesson One" to "video", video.title to video.type)
        // The qualities come back as codes 360 and 720, in that order.
        assertEquals(listOf("360", "720"), video.qualities.map { it.qualityCode })
        // The 720 estimate equals the size of the video's format 22 file.
        assertEquals(stand.file(stand.videos[0], "22").length(), video.qualities[1].estimatedSize)
        val list = repo.analyze(apiUrl(), "https://www.youtube.com/playlist?list=PLsineLessons", DownloadType.AUDIO,
            PlaybackSpeed.NORMAL, SilenceMode.DISABLED)
        assertEquals("playlist" to 3, list.type to list.items.size)
        // The durations are per item, in seconds, in playlist order.
        assertEquals(listOf(3L, 4L, 2L), list.items.map { it.durationSeconds })
        // With no server set, the link is analyzed here through InnerTube and oEmbed: a channel gives its uploads.
        val local = repo.analyze("", "https://www.youtube.com/@sinewaves", DownloadType.AUDIO, PlaybackSpeed.NORMAL, SilenceMode.DISABLED)
        // The channel's uploads list has five items, and its title names the channel.
        assertEquals("Uploads from Sine Waves" to 5, local.title to local.items.size)
    }

    @Test
    fun searchesVideosAndPlaylists() = runBlocking {
        val all = repo.search("sine lesson")
        // Videos come first, then the playlist. Each result's id is held in videoId, playlists
        // included.
        assertEquals(listOf("sineLesson1", "sineLesson2", "sineLesson3", "PLsineLessons"), all.map { it.videoId })
        // Durations are formatted as m:ss, so 4 seconds shows as 0:04.
        assertEquals("0:04", all[1].durationStr)
        val playlists = repo.searchPlaylists("talks")
        assertEquals(listOf("PLtalks" to ItemType.PLAYLIST), playlists.map { it.videoId to it.itemType })
    }

    @Test
    fun sizesPerQualityAndPerPlaylistItem() = runBlocking {
        val v = stand.videos[1]
        // Piped gives one size per quality plus one for audio, and _dur holds the duration in
        // seconds.
        val piped = repo.fetchAllSizesFromPiped(v.id)
        // 360 is the size of format 18, 720 of format 136, and audio of format 140.
        assertEquals(mapOf("_dur" to 4L, "360" to stand.file(v, "18").length(), "720" to stand.file(v, "136").length(),
            "audio" to stand.file(v, "140").length()), piped)
        val inner = repo.fetchAllFileSizesFromInnerTube(v.id)
        // InnerTube's 720 size is Piped's 720 plus the audio size; every other entry matches
        // Piped.
        assertEquals(piped["720"]!! + piped["audio"]!!, inner["720"])
        assertEquals(piped - "720", inner - "720")
        val sized = mutableMapOf<Int, Long>()
        // The callback may run on several threads, so writes to the map are synchronized.
        repo.fetchPlaylistItemSizes(repo.getPlaylistItems("https://www.youtube.com/playlist?list=PLtalks"), true) { i, b -> synchronized(sized) { sized[i] = b } }
        // The blocked video has no size, so only the first item is reported.
        assertEquals(mapOf(0 to stand.file(stand.videos[3], "140").length()), sized)
    }
}
