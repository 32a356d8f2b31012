/*
 * Stand-in for the device's media framework behind android.media.MediaMetadataRetriever, which Robolectric
 * leaves empty: duration and bitrate come from Debian's ffprobe, as the device's extractor reads them from the
 * file. Registered for every test by robolectric.properties (shadows=). Only the members the app calls.
 */
package com.garsario

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKitConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class MediaMetadataStandIn {
    private var format: Map<String, String> = emptyMap()

    @Implementation
    fun setDataSource(context: Context, uri: Uri) = setDataSource(FFmpegKitConfig.getSafParameterForRead(context, uri))

    @Implementation
    fun setDataSource(path: String) {
        val p = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration,bit_rate", "-of", "default=nw=1", path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        format = p.inputStream.bufferedReader().readLines().associate { it.substringBefore('=') to it.substringAfter('=') }
        if (p.waitFor() != 0) throw IllegalArgumentException("ffprobe can't read $path")
    }

    /** Duration in ms and bitrate in bits per second, as strings, like the device's retriever. */
    @Implementation
    fun extractMetadata(keyCode: Int): String? = when (keyCode) {
        MediaMetadataRetriever.METADATA_KEY_DURATION -> format["duration"]?.toDoubleOrNull()?.let { (it * 1000).toLong().toString() }
        MediaMetadataRetriever.METADATA_KEY_BITRATE -> format["bit_rate"]?.toLongOrNull()?.toString()
        else -> null
    }

    @Implementation
    fun release() {}
}
