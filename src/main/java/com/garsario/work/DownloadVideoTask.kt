/*
 * Downloads the video URL into the given temporary file.
 */
package com.garsario.work

import java.io.File

internal suspend fun DownloadWorker.downloadVideoTask(videoUrl: String, tempVideo: File) {
    downloadToFile(videoUrl, tempVideo)
}
