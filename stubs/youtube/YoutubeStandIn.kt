// Stand-in for the outside services of the app's YouTube part, one JDK HTTP server on 127.0.0.1 (free port):
// - the analysis server (setting youtubeApiUrl): POST /analyze and GET /fetch (the media, answering Range);
// - YouTube's endpoints that data/repo/YoutubeRepository calls (RemoteKeys.youtubeBaseUrl): InnerTube
//   /youtubei/v1/search, browse, navigation/resolve_url and player, and /oembed;
// - Piped's /streams/<id> (RemoteKeys.pipedApiUrl);
// - a shared Facebook video link's file: GET /fb.watch/<video id> serves that video's 360p file (answering Range);
// - the yt-dlp binary that core/ytdlp/YtDlpManager runs: [ytDlpDir] holds a bash script libytdlp.so that hands
//   its command line to POST /yt-dlp and prints the answer (lines starting "ERROR:" go to stderr).
// All answers come from a small catalogue of videos, playlists and one channel; the media are made with ffmpeg
// (lavfi tones and test pictures) on first use. Video "blockedClip" is refused by /fetch, the player and yt-dlp.
// Not the real services: no signatures, no continuations, no formats beyond itags 18, 22, 136 and 140.
package stubs.youtube

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject

class YoutubeStandIn {
    class Video(val id: String, val title: String, val seconds: Int, val tone: Int)
    class Playlist(val id: String, val title: String, val videos: List<Video>)

    val channelId = "UC" + "sinewaves".padEnd(22, '0')
    val channelName = "Sine Waves"
    val videos = listOf(
        Video("sineLesson1", "Sine Lesson One", 3, 440),
        Video("sineLesson2", "Sine Lesson Two", 4, 550),
        Video("sineLesson3", "Sine Lesson Three", 2, 660),
        Video("squareTalk1", "Square Talk", 3, 330),
        Video(BLOCKED, "Blocked Clip", 2, 220),
    )
    val playlists = listOf(
        Playlist("PLsineLessons", "Sine Lessons", videos.take(3)),
        Playlist("PLtalks", "Talks", videos.drop(3)),
    )
    private val uploads = Playlist("UU" + channelId.drop(2), "Uploads from $channelName", videos)
    /** A playlist that lists one video twice, as YouTube allows; reached by its link only. */
    private val repeats = Playlist("PLrepeats", "Repeats", listOf(videos[0], videos[0]))

    private val media = Files.createTempDirectory("yt-standin").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.use { runCatching { route(it) }.onFailure { e -> it.reply(500, JSONObject().put("detail", "$e").toString()) } } }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    /** Base URL of every service here, e.g. http://127.0.0.1:41234 */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Folder with the yt-dlp stand-in as libytdlp.so, to set as the app's nativeLibraryDir. */
    val ytDlpDir: File = File(media, "lib").apply {
        mkdirs()
        File(this, "libytdlp.so").apply {
            writeText(
                """
                #!/bin/bash
                export LC_ALL=C
                body=${'$'}(printf '%s\n' "${'$'}@")
                exec 3<>/dev/tcp/127.0.0.1/${server.address.port}
                printf 'POST /yt-dlp HTTP/1.0\r\nContent-Length: %d\r\n\r\n%s' "${'$'}{#body}" "${'$'}body" >&3
                status=0
                while IFS= read -r line <&3 && [ "${'$'}{line%${'$'}'\r'}" != "" ]; do :; done
                while IFS= read -r line <&3 || [ -n "${'$'}line" ]; do
                  case "${'$'}line" in ERROR:*) echo "${'$'}line" >&2; status=1;; *) printf '%s\n' "${'$'}line";; esac
                done
                exit ${'$'}status
                """.trimIndent() + "\n"
            )
            setExecutable(true)
        }
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ""
        when {
            path == "/analyze" -> analyze(ex, JSONObject(body))
            path == "/fetch" -> fetch(ex, q)
            path.startsWith("/fb.watch/") -> serveFile(ex, file(video(path.split('/')[2])!!, "18"))
            path.startsWith("/media/") -> path.split('/').let { (_, _, id, itag) -> serveFile(ex, file(video(id)!!, itag)) }
            path.startsWith("/youtubei/v1/") -> innertube(ex, path.removePrefix("/youtubei/v1/"), JSONObject(body))
            path == "/oembed" -> oembed(ex, q["url"].orEmpty())
            path.startsWith("/streams/") -> piped(ex, path.removePrefix("/streams/"))
            path == "/yt-dlp" -> ex.reply(200, ytDlp(body.lines().filter { it.isNotEmpty() }), "text/plain")
            else -> ex.reply(404, """{"detail":"Not Found"}""")
        }
    }

    // ── Catalogue ──────────────────────────────────────────────────────────

    private fun video(id: String?) = videos.firstOrNull { it.id == id }
    private fun playlist(id: String?) = (playlists + uploads + repeats).firstOrNull { it.id == id }
    private fun videoOf(url: String) = video(Regex("(?:v=|youtu\\.be/|/shorts/)([\\w-]{11})").find(url)?.groupValues?.get(1))
    private fun playlistOf(url: String) = playlist(Regex("[?&]list=([\\w-]+)").find(url)?.groupValues?.get(1))
        ?: uploads.takeIf { url.contains("@sinewaves") || url.contains(channelId) }
    private fun matches(q: String, vararg texts: String) =
        q.lowercase().split(' ').filter { it.isNotBlank() }.all { t -> texts.any { it.lowercase().contains(t) } }
    private fun clock(s: Int) = "%d:%02d".format(s / 60, s % 60)
    private fun thumb(id: String) = "$url/vi/$id/hqdefault.jpg"

    /** The media file of [v] in format [itag] (18: 360p with sound, 22: 720p with sound, 136: 720p picture only, 140: sound). */
    @Synchronized
    fun file(v: Video, itag: String): File = File(media, "${v.id}_$itag.${if (itag == "140") "m4a" else "mp4"}").also { f ->
        if (f.exists()) return@also
        val picture = listOf("-f", "lavfi", "-i", "testsrc=size=${if (itag == "18") "640x360" else "1280x720"}:rate=10:duration=${v.seconds}")
        val sound = listOf("-f", "lavfi", "-i", "sine=frequency=${v.tone}:duration=${v.seconds}")
        val args = when (itag) {
            "140" -> sound + listOf("-c:a", "aac")
            "136" -> picture + listOf("-c:v", "mpeg4")
            else -> picture + sound + listOf("-c:v", "mpeg4", "-c:a", "aac", "-shortest")
        }
        val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + f.absolutePath).redirectErrorStream(true).start()
        val log = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "ffmpeg: $log" }
    }

    // ── Analysis server ───────────────────────────────────────────────────

    private fun fetchUrl(v: Video, code: String, audio: Boolean) = "$url/fetch?url=" +
        URLEncoder.encode("https://www.youtube.com/watch?v=${v.id}", "UTF-8") + "&quality_code=$code&download_type=${if (audio) "audio" else "video"}"

    private fun analyze(ex: HttpExchange, req: JSONObject) {
        val link = req.optString("url")
        val audio = req.optString("download_type") == "audio"
        val list = playlistOf(link)
        val v = videoOf(link)
        if (list != null) {
            val items = JSONArray()
            list.videos.forEach {
                items.put(JSONObject().put("videoId", it.id).put("title", it.title).put("thumbnailUrl", thumb(it.id))
                    .put("duration", clock(it.seconds)).put("durationSeconds", it.seconds)
                    .put("fileSizeBytes", if (it.id == BLOCKED) 0 else file(it, if (audio) "140" else "18").length()))
            }
            val code = if (audio) "audio" else "360"
            return ex.reply(200, JSONObject().put("type", "playlist").put("title", list.title).put("playlist_name", list.title)
                .put("channel_name", channelName).put("total_items", list.videos.size).put("thumbnail", thumb(list.videos[0].id))
                .put("items", items).put("qualities", JSONArray().put(JSONObject().put("label", code).put("youtube_url", link)
                    .put("quality_code", code))).toString())
        }
        if (v == null) return ex.reply(404, """{"detail":"Video not found: $link"}""")
        val qualities = JSONArray()
        val codes = if (audio) listOf("audio" to "140") else listOf("360" to "18", "720" to "22")
        for ((code, itag) in codes) {
            qualities.put(JSONObject().put("label", if (audio) "Audio" else "${code}p").put("quality_code", code)
                .put("estimated_size", if (v.id == BLOCKED) 0 else file(v, itag).length()).put("download_url", fetchUrl(v, code, audio))
                .put("youtube_url", "https://www.youtube.com/watch?v=${v.id}"))
        }
        ex.reply(200, JSONObject().put("type", "video").put("title", v.title).put("thumbnail", thumb(v.id)).put("duration", v.seconds)
            .put("channel_name", channelName).put("authorName", channelName).put("qualities", qualities).toString())
    }

    private fun fetch(ex: HttpExchange, q: Map<String, String>) {
        val v = videoOf(q["url"].orEmpty()) ?: return ex.reply(404, """{"detail":"Video not found"}""")
        if (v.id == BLOCKED) return ex.reply(403, """{"detail":"This video is not available for download"}""")
        val itag = if (q["download_type"] == "audio") "140" else if (q["quality_code"] == "720") "22" else "18"
        serveFile(ex, file(v, itag))
    }

    /** The whole file, or the asked byte range of it as 206 with Content-Range. */
    private fun serveFile(ex: HttpExchange, f: File) {
        val total = f.length()
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1)
        ex.responseHeaders.add("Content-Type", if (f.extension == "m4a") "audio/mp4" else "video/mp4")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/$total")
        ex.sendResponseHeaders(if (range != null) 206 else 200, end - start + 1)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = end - start + 1
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n); left -= n
            }
        }
    }

    // ── YouTube ───────────────────────────────────────────────────────────

    private fun runs(text: String) = JSONObject().put("runs", JSONArray().put(JSONObject().put("text", text)))
    private fun videoRenderer(v: Video) = JSONObject().put("videoId", v.id).put("title", runs(v.title))
        .put("lengthText", JSONObject().put("simpleText", clock(v.seconds))).put("ownerText", runs(channelName))
        .put("thumbnail", JSONObject().put("thumbnails", JSONArray().put(JSONObject().put("url", thumb(v.id)))))
    private fun playlistRenderer(p: Playlist) = JSONObject().put("playlistRenderer", JSONObject().put("playlistId", p.id)
        .put("title", JSONObject().put("simpleText", p.title)).put("videoCount", "${p.videos.size}").put("shortBylineText", runs(channelName)))
    private fun section(items: JSONArray) = JSONObject().put("contents", JSONObject().put("sectionListRenderer",
        JSONObject().put("contents", JSONArray().put(JSONObject().put("itemSectionRenderer", JSONObject().put("contents", items))))))

    private fun innertube(ex: HttpExchange, endpoint: String, req: JSONObject) {
        when (endpoint) {
            "search" -> {
                val query = req.optString("query")
                // Only this one params value is understood. Any other, including an InnerTube
                // filter for videos or channels, is ignored, and the mixed channel, video and
                // playlist results come back unfiltered.
                val onlyPlaylists = req.optString("params") == PLAYLISTS_FILTER
                val items = JSONArray()
                if (!onlyPlaylists) {
                    if (matches(query, channelName)) items.put(JSONObject().put("channelRenderer", JSONObject().put("channelId", channelId)
                        .put("title", JSONObject().put("simpleText", channelName)).put("videoCountText", JSONObject().put("simpleText", "${videos.size} videos"))))
                    videos.filter { matches(query, it.title) }.forEach { items.put(JSONObject().put("videoRenderer", videoRenderer(it))) }
                }
                playlists.filter { matches(query, it.title) }.forEach { items.put(playlistRenderer(it)) }
                ex.reply(200, section(items).toString())
            }
            "browse" -> {
                val id = req.optString("browseId")
                if (id == channelId) return ex.reply(200, section(JSONArray().apply { playlists.forEach { put(playlistRenderer(it)) } }).toString())
                val p = playlist(id.removePrefix("VL")) ?: return ex.reply(400, """{"error":{"message":"Invalid browse id"}}""")
                val items = JSONArray().apply { p.videos.forEach { put(JSONObject().put("playlistVideoRenderer", videoRenderer(it))) } }
                ex.reply(200, section(items).put("metadata", JSONObject().put("playlistMetadataRenderer", JSONObject().put("title", p.title))).toString())
            }
            "navigation/resolve_url" -> if (playlistOf(req.optString("url")) == uploads) {
                ex.reply(200, JSONObject().put("endpoint", JSONObject().put("browseEndpoint", JSONObject().put("browseId", channelId))).toString())
            } else ex.reply(404, """{"error":{"message":"Not found"}}""")
            "player" -> {
                val v = video(req.optString("videoId"))
                if (v == null || v.id == BLOCKED) return ex.reply(200, """{"playabilityStatus":{"status":"UNPLAYABLE"}}""")
                fun fmt(itag: String, mime: String, height: Int) = JSONObject().put("itag", itag.toInt()).put("url", "$url/media/${v.id}/$itag")
                    .put("mimeType", mime).put("height", height).put("bitrate", if (itag == "140") 128000 else 500000)
                    .put("contentLength", "${file(v, itag).length()}").put("approxDurationMs", "${v.seconds * 1000}")
                ex.reply(200, JSONObject().put("playabilityStatus", JSONObject().put("status", "OK"))
                    .put("videoDetails", JSONObject().put("videoId", v.id).put("title", v.title).put("author", channelName).put("lengthSeconds", "${v.seconds}"))
                    .put("streamingData", JSONObject()
                        .put("formats", JSONArray().put(fmt("18", "video/mp4; codecs=\"mp4v, mp4a\"", 360)))
                        .put("adaptiveFormats", JSONArray().put(fmt("136", "video/mp4; codecs=\"mp4v\"", 720)).put(fmt("140", "audio/mp4; codecs=\"mp4a\"", 0))))
                    .toString())
            }
            else -> ex.reply(404, """{"error":{"message":"Unknown endpoint"}}""")
        }
    }

    private fun oembed(ex: HttpExchange, link: String) {
        val title = (if (link.contains("list=")) playlistOf(link)?.title else videoOf(link)?.title) ?: return ex.reply(404, "Not Found", "text/plain")
        // YouTube's oEmbed answer also carries fields such as type, html and thumbnail_url. This
        // one gives only title, author_name and author_url, and a link with list= is looked up by
        // its playlist id alone.
        ex.reply(200, JSONObject().put("title", title).put("author_name", channelName).put("author_url", "$url/@sinewaves").toString())
    }

    private fun piped(ex: HttpExchange, id: String) {
        val v = video(id)?.takeIf { it.id != BLOCKED } ?: return ex.reply(404, """{"error":"Video unavailable"}""")
        fun stream(itag: String) = JSONObject().put("url", "$url/media/${v.id}/$itag").put("contentLength", file(v, itag).length())
        ex.reply(200, JSONObject().put("title", v.title).put("uploader", channelName).put("duration", v.seconds)
            .put("videoStreams", JSONArray().put(stream("18").put("quality", "360p").put("videoOnly", false))
                .put(stream("136").put("quality", "720p").put("videoOnly", true)))
            .put("audioStreams", JSONArray().put(stream("140").put("bitrate", 128000).put("mimeType", "audio/mp4"))).toString())
    }

    // ── yt-dlp ────────────────────────────────────────────────────────────

    private fun entry(v: Video) = JSONObject().put("id", v.id).put("title", v.title).put("duration_string", clock(v.seconds))
        .put("channel", channelName).put("thumbnail", thumb(v.id))

    /** What yt-dlp prints for [args]: --version, -J listings (ytsearchN:, playlist, channel, video), --get-url, --print filesize_approx. */
    fun ytDlp(args: List<String>): String {
        // Prints the same fixed string whatever binary is in use.
        if ("--version" in args) return "2024.08.06\n"
        val target = args.last()
        if ("-J" in args) {
            val end = args.indexOf("--playlist-end").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: Int.MAX_VALUE
            val search = Regex("ytsearch(\\d*):(.*)").matchEntire(target)
            // The -J output here is cut down. Each entry, and a single video's answer, has only
            // id, title, duration_string, channel and thumbnail, and a listing has only entries.
            // yt-dlp's JSON also carries formats, the playlist's own title and id, and much more.
            val list = when {
                search != null -> videos.filter { matches(search.groupValues[2], it.title) }.take(search.groupValues[1].toIntOrNull() ?: 1)
                playlistOf(target) != null -> playlistOf(target)!!.videos
                else -> return videoOf(target)?.let { entry(it).toString() + "\n" } ?: "ERROR: [youtube] Unsupported URL: $target\n"
            }
            return JSONObject().put("entries", JSONArray().apply { list.take(end).forEach { put(entry(it)) } }).toString() + "\n"
        }
        val v = videoOf(target)?.takeIf { it.id != BLOCKED } ?: return "ERROR: [youtube] $target: Video unavailable\n"
        val format = args[args.indexOf("-f") + 1]
        // Only three shapes of -f are told apart, by plain text search rather than yt-dlp's
        // selector grammar. One starts with 140. One names height<=720 or height<=1080, and both
        // give itags 136 and 140, so asking for 1080 still yields 720p. Anything else falls back
        // to itag 18.
        val itags = when {
            format.startsWith("140") -> listOf("140")
            format.contains("height<=720") || format.contains("height<=1080") -> listOf("136", "140")
            else -> listOf("18")
        }
        // Any --print template gets the summed byte size of the chosen files; for example, the 136
        // and 140 pair adds both file lengths. yt-dlp instead prints the field the template names,
        // such as filesize_approx.
        if ("--print" in args) return "${itags.sumOf { file(v, it).length() }}\n"
        // Without --print, the stream URLs are printed one per line whether or not --get-url was
        // passed, where yt-dlp without that flag would download the media instead.
        return itags.joinToString("") { "$url/media/${v.id}/$it\n" }
    }

    companion object {
        const val BLOCKED = "blockedClip"
        /** InnerTube's playlists-only search filter, as the request carries it. */
        private const val PLAYLISTS_FILTER = "EgIQAw=="

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

        private fun HttpExchange.reply(code: Int, text: String, type: String = "application/json") {
            val bytes = text.toByteArray()
            responseHeaders.add("Content-Type", "$type; charset=utf-8")
            sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            responseBody.write(bytes)
        }
    }
}
