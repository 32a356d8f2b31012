/*
 * Finds a playlist URL for a folder group and fetches its items. It first tries the URL saved for
 * the folder, then a playlist id taken from any entry's video URL, then the resolver. A URL found
 * this way is saved back for the folder before the analysis call. Any exception returns null, the
 * same result as finding no URL.
 */
package com.garsario.ui.youtube

import com.garsario.core.model.DownloadType
import com.garsario.core.model.HistoryEntry
import com.garsario.core.model.PlaybackSpeed
import com.garsario.core.model.PlaylistItem
import com.garsario.core.model.SilenceMode
import kotlinx.coroutines.flow.first

/**
 * يكتشف URL قائمة تشغيل YouTube للمجموعة ويجلب عناصرها عند الحاجة.
 */
internal suspend fun DownloadHistoryViewModel.loadGroupPlaylistItems(
    subFolder: String,
    groupEntries: List<HistoryEntry>,
): List<PlaylistItem>? {
    return runCatching {
        val settings = graph.settings

        var playlistUrl = settings.getFolderPlaylistUrl(subFolder)

        if (playlistUrl == null) {
            // The first entry whose URL yields a capture group wins, and later entries are not
            // examined.
            playlistUrl = groupEntries.firstNotNullOfOrNull { h ->
                Regex("")
                    .find(h.ytUrl)?.groupValues?.get(1)?.let { id ->
                        "https://www.youtube.com/playlist?list=$id"
                    }
            }

            if (playlistUrl == null) {
                playlistUrl = resolver.resolveGroup(subFolder, groupEntries)?.playlistUrl
            }
        }

        if (playlistUrl == null) return@runCatching null

        settings.saveFolderPlaylistUrl(subFolder, playlistUrl)

        val apiUrl = settings.youtubeApiUrl.first()

        // The analysis always asks for audio at normal speed with silence handling off, and only
        // the returned items are kept.
        graph.youtubeRepo.analyze(
            apiUrl           = apiUrl,
            url              = playlistUrl,
            type             = DownloadType.AUDIO,
            speed            = PlaybackSpeed.NORMAL,
            silenceMode      = SilenceMode.DISABLED,
        ).items
    }.getOrNull()
}
