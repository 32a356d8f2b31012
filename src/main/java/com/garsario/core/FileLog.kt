/*
 * Appends timestamped lines to log.txt in the external files directory, or the internal one when
 * that is unavailable, and mirrors each entry to Logcat and Sentry: info and warnings become
 * breadcrumbs, errors become captured exceptions or error messages. init must run first; until
 * then file is null and file writes are silently skipped, while Logcat and Sentry still receive
 * entries. All file access is serialized on one lock.
 */
package com.garsario.core

import android.content.Context
import android.util.Log

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * سجلّ أخطاء/أحداث بسيط إلى ملف نصّي، يُحفظ على الجهاز
 * (في مجلد التطبيق الخارجي إن وُجد، وإلا في مجلد الملفات الداخلي).
 * يُمرَّر كل خطأ أيضاً إلى Sentry.
 */
object FileLog {
    private const val MAX_BYTES = 1_000_000L
    private const val TAG = "GarsaRio"
    /**
     * Volatile so the file set by init is seen by threads that log later.
     */
    @Volatile
    private var file: File? = null
    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the lock in write.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        file = File(dir, "log.txt")
        write("====== بدء التطبيق / app start ======")
    }

    fun path(): String? = file?.absolutePath

    fun i(tag: String, msg: String) {
        write("[$tag] $msg")
        Log.i(TAG, "$tag: $msg")
        Sentry.addBreadcrumb(msg, tag)
    }

    fun w(tag: String, msg: String) {
        write("[$tag] ⚠ $msg")
        Log.w(TAG, "$tag: $msg")
        val b = Breadcrumb().apply {
            message = msg
            category = tag
            level = SentryLevel.WARNING
        }
        Sentry.addBreadcrumb(b)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        // An empty string when there is no throwable, so the line has no trailing newline.
        val stack = t?.let { "\n" + Log.getStackTraceString(it) }.orEmpty()
        write("[$tag] ✗ $msg$stack")
        Log.e(TAG, "$tag: $msg", t)
        if (t != null) {
            Sentry.captureException(t) { scope ->
                scope.setTag("component", tag)
                scope.setExtra("message", msg)
            }
        } else {
            Sentry.captureMessage("[$tag] $msg", SentryLevel.ERROR)
        }
    }

    private fun write(line: String) {
        val f = file ?: return
        synchronized(lock) {
            // Errors while reading or writing the file are swallowed, so logging never throws to
            // the caller.
            runCatching {
                if (f.length() > MAX_BYTES) {
                    // قصّ الجزء القديم للحفاظ على الملف صغيراً
                    val all = f.readText()
                    // takeLast counts characters, not bytes: past 1,000,000 bytes it keeps the
                    // last 500,000 characters plus a marker line.
                    f.writeText("...(تم اقتطاع السجل)\n" + all.takeLast((MAX_BYTES / 2).toInt()))
                }
                f.appendText("${fmt.format(Date())} $line\n")
            }
        }
    }

    /** آخر N سطر (للعرض داخل التطبيق). */
    fun lastLines(n: Int = 40): String {
        val f = file ?: return ""
        return synchronized(lock) {
            runCatching { f.readLines().takeLast(n).joinToString("\n") }.getOrDefault("")
        }
    }

    fun clear() {
        synchronized(lock) { runCatching { file?.writeText("") } }
    }
}
