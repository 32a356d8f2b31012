// Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves: it runs Debian's ffmpeg binary
// (/usr/bin/ffmpeg, installed by build/test.sh) as a process. Only the members GarsaRio calls.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

fun interface FFmpegSessionCompleteCallback { fun apply(session: FFmpegSession) }
fun interface LogCallback { fun apply(log: Log) }
fun interface StatisticsCallback { fun apply(statistics: Statistics) }

class Log(val message: String)

/** [time]: milliseconds of the output written so far. */
class Statistics(val time: Double)

class ReturnCode(val value: Int) {
    override fun toString() = value.toString()

    companion object {
        fun isSuccess(rc: ReturnCode?) = rc?.value == 0
    }
}

enum class Level(internal val ffName: String) { AV_LOG_WARNING("warning") }

class FFmpegSession(val sessionId: Long) {
    @Volatile var returnCode: ReturnCode? = null
        internal set
    /** Set when the process could not be run. */
    @Volatile var failStackTrace: String? = null
        internal set
    internal val logs = StringBuffer()
    val allLogsAsString: String get() = logs.toString()
    @Volatile internal var process: Process? = null
    @Volatile internal var cancelled = false
}

object FFmpegKit {
    private val ids = AtomicLong()
    private val sessions = ConcurrentHashMap<Long, FFmpegSession>()
    private val timeRe = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")

    /** Runs ffmpeg with [args] on its own thread; stderr lines go to [log], "time=" progress to [stats]. */
    fun executeWithArgumentsAsync(
        args: Array<String>,
        complete: FFmpegSessionCompleteCallback,
        log: LogCallback,
        stats: StatisticsCallback,
    ): FFmpegSession {
        val s = FFmpegSession(ids.incrementAndGet())
        sessions[s.sessionId] = s
        thread(isDaemon = true, name = "ffmpeg-${s.sessionId}") {
            try {
                val cmd = listOf("/usr/bin/ffmpeg", "-nostdin", "-hide_banner", "-stats", "-loglevel", FFmpegKitConfig.level.ffName)
                val p = ProcessBuilder(cmd + args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                s.process = p
                if (s.cancelled) p.destroy()
                val line = StringBuilder()
                fun flush() {
                    val text = line.toString().also { line.clear() }
                    val t = timeRe.find(text)
                    if (t != null) {
                        val (h, m, sec) = t.destructured
                        stats.apply(Statistics((h.toLong() * 3600 + m.toLong() * 60 + sec.toDouble()) * 1000))
                    } else if (text.isNotEmpty()) {
                        s.logs.append(text).append('\n')
                        log.apply(Log(text))
                    }
                }
                p.errorStream.bufferedReader().use { r ->
                    while (true) {
                        val c = r.read()
                        if (c < 0) break
                        if (c == '\r'.code || c == '\n'.code) flush() else line.append(c.toChar())
                    }
                }
                flush()
                s.returnCode = ReturnCode(p.waitFor())
            } catch (e: Exception) {
                s.failStackTrace = e.stackTraceToString()
                s.returnCode = ReturnCode(1)
            }
            sessions.remove(s.sessionId)
            complete.apply(s)
        }
        return s
    }

    fun cancel(sessionId: Long) {
        sessions[sessionId]?.let { it.cancelled = true; it.process?.destroy() }
    }
}

object FFmpegKitConfig {
    @Volatile internal var level = Level.AV_LOG_WARNING

    fun setLogLevel(level: Level) { this.level = level }

    /** A file URI reads in place; any other URI is copied into the cache and read from there. */
    fun getSafParameterForRead(context: Context, uri: Uri): String {
        if (uri.scheme == null || uri.scheme == "file") return uri.path!!
        val f = File.createTempFile("saf", null, context.cacheDir).apply { deleteOnExit() }
        context.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
        return f.absolutePath
    }
}
