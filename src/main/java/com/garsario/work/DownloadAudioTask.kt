/*
 * Downloads the audio URL into the given temporary file.
 */
package com.garsario.work

import java.io.File

internal suspend fun DownloadWorker.downloadAudioTask(audioUrl: String, tempAudio: File) {
    downloadToFile(audioUrl, tempAudio)
}
