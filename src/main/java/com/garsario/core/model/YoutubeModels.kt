package com.garsario.core.model

// Falls back to an estimate from duration and an assumed bitrate in kbps.
fun PlaylistItem.estimatedBytes(isAudio: Boolean) = if (fileSizeBytes > 0) {
    fileSizeBytes
} else {
    // Bytes from kbps: 60 s of audio is 60*128*1000/8 = 960000.
    val dur = durationSeconds; if (dur <= 0) 0L else dur * (if (isAudio) 128L else 500L) * 1000L / 8L
}
