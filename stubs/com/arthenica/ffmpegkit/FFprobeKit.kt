// Stand-in for FFmpegKit's FFprobeKit (com.arthenica.ffmpegkit), which no registry serves: it runs Debian's
// ffprobe binary (/usr/bin/ffprobe, installed by build/test.sh) and reads its JSON. Only the members GarsaRio calls.
package com.arthenica.ffmpegkit

import org.json.JSONObject

class StreamInformation(
    val type: String?,
    val width: Long?,
    val height: Long?,
    val realFrameRate: String?,
    val averageFrameRate: String?,
)

/** [duration] in seconds, as ffprobe prints it. */
class MediaInformation(val duration: String?, val streams: List<StreamInformation>?)

class MediaInformationSession(val mediaInformation: MediaInformation?)

object FFprobeKit {
    /** mediaInformation is null when ffprobe can't read [path]. */
    fun getMediaInformation(path: String): MediaInformationSession = MediaInformationSession(runCatching {
        val p = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-print_format", "json", "-show_format", "-show_streams", path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val json = JSONObject(p.inputStream.bufferedReader().readText())
        check(p.waitFor() == 0)
        val streams = json.optJSONArray("streams")
        MediaInformation(
            json.optJSONObject("format")?.optString("duration", null),
            (0 until (streams?.length() ?: 0)).map { i ->
                val s = streams!!.getJSONObject(i)
                StreamInformation(
                    s.optString("codec_type", null),
                    if (s.has("width")) s.getLong("width") else null,
                    if (s.has("height")) s.getLong("height") else null,
                    s.optString("r_frame_rate", null),
                    s.optString("avg_frame_rate", null),
                )
            },
        )
    }.getOrNull())
}
