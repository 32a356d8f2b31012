package com.garsario.core

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

/* Lightweight media metadata via android.media.MediaMetadataRetriever.
 * Returns duration + bitrate where possible. */
object MediaProbe {

    /**
     * Probe a file or content URI. Returns (durationMs, bitrateKbps).
     * Either value may be 0 if the container doesn't expose it.
     */
    fun probe(context: Context, uriString: String, sizeBytes: Long): Pair<Long, Int> {
        val mmr = MediaMetadataRetriever()
        try {
            if (uriString.startsWith("content://")) {
                mmr.setDataSource(context, Uri.parse(uriString))
            } else {
                mmr.setDataSource(uriString.removePrefix("file://"))
            }
            val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            val br = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                ?.toIntOrNull()
            val finalBr = when {
                // The container reports bits per second; dividing by 1000 gives kbps, e.g.
                // 2_500_000 gives 2500.
                br != null && br > 0 -> br / 1000
                // Fallback average from size: bits per millisecond equals kbps, e.g. 10_000_000
                // bytes over 40_000 ms gives 2000.
                durMs > 0 && sizeBytes > 0 -> ((sizeBytes * 8L / durMs).toInt())
                else -> 0
            }
            return durMs to finalBr
        } catch (_: Exception) {
            return 0L to 0
        } finally {
            // release() may throw; best-effort, swallow
            runCatching { mmr.release() }
        }
    }

    /** Human-friendly size: "1.28 GB" / "823.4 MB" / "512 KB". */
    fun humanSize(bytes: Long): String = when {
        // Thresholds are binary units: 1_073_741_824 is 1024³, 1_048_576 is 1024².
        bytes >= 1_073_741_824 -> "%.2f GB".format(bytes / 1073741824.0)
        bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1048576.0)
        bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }
}
