/*
 * Downloads the video and audio concurrently into their temp files. It returns when both finish,
 * and a failure in either cancels the other.
 */
package com.garsario.work

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun DownloadWorker.downloadVideoAndAudio(
    videoUrl: String, tempVideo: File,
    audioUrl: String, tempAudio: File
) = coroutineScope {
    awaitAll(
        async { downloadVideoTask(videoUrl, tempVideo) },
        async { downloadAudioTask(audioUrl, tempAudio) }
    )
}
