/*
 * Records an optional voice note into a cache file with MediaRecorder, counts the elapsed seconds,
 * and encodes the finished file to Base64 for the report. startRecording, stopRecording and
 * clearAudio share the recorder, file and timer fields and the two recording flows. The timer
 * stops the recording by itself at 60 seconds. submit adds the device model, app version and
 * install id, posts the report through graph.supabase and clears the audio only on success, and
 * onCleared stops any recording left running.
 */
package com.garsario.ui.report

import android.app.Application
import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The bug-report sheet: an optional voice note of up to a minute, then the report sent to Supabase. */
class ReportViewModel(app: Application) : AndroidViewModel(app) {
    private val graph = (app as GarsaRioApp).graph

    /** The recorded voice note, Base64 of its m4a bytes; null when there is none. */
    var audioBase64 by mutableStateOf<String?>(null)
        private set

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    private val _recordingSeconds = MutableStateFlow(0)
    val recordingSeconds: StateFlow<Int> = _recordingSeconds.asStateFlow()
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /**
     * recorder is non-null only while a recording runs; stopRecording uses it as its guard, so a
     * second stop returns at once.
     */
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var timer: Job? = null

    fun startRecording(ctx: Context) {
        if (_isRecording.value) return
        // The same cache file is reused for every take and deleted first, so a leftover from an
        // earlier take cannot be read as the new note.
        val out = File(ctx.cacheDir, "report_voice.m4a").also { file = it; it.delete() }
        // A failure while building or starting the recorder releases it, logs a warning and
        // returns before any state changes, so isRecording stays false and an earlier audioBase64
        // is kept.
        recorder = runCatching {
            (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()).apply {
                runCatching {
                    // MediaRecorder needs this order: source, format, encoder, output file,
                    // prepare, start; out of order the calls throw.
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(out.path)
                    prepare()
                    start()
                }.onFailure { release() }.getOrThrow()
            }
        }.onFailure { FileLog.w("Report", "recording failed: ${it.message}") }.getOrNull() ?: return
        audioBase64 = null
        _recordingSeconds.value = 0
        _isRecording.value = true
        timer = viewModelScope.launch {
            // Ticks once a second, so the counter goes 0 to 60 after sixty delays, then stops
            // itself. stopRecording cancels this same job, but the call has no suspension point
            // left, so it still completes.
            while (_recordingSeconds.value < 60) { delay(1000); _recordingSeconds.value++ }
            stopRecording()
        }
    }

    fun stopRecording() {
        val r = recorder ?: return
        recorder = null
        timer?.cancel()
        // stop() throws when no usable audio was captured, for example right after start; that is
        // swallowed and release still runs.
        runCatching { r.stop() }
        r.release()
        _isRecording.value = false
        // A missing or empty file leaves no voice note (null).
        audioBase64 = file?.takeIf { it.exists() && it.length() > 0 }?.let { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
    }

    /**
     * Does not stop a running recorder; it only drops the encoded note, the counter and the file.
     */
    fun clearAudio() {
        audioBase64 = null
        _recordingSeconds.value = 0
        file?.delete()
    }

    /** Sends the report with the screenshot and voice note when given; [onDone] hears whether it was stored. */
    fun submit(description: String, screenshot: ByteArray?, onDone: (Boolean) -> Unit) {
        // The flag is set before launching, so a second tap during a send is ignored.
        if (_sending.value) return
        _sending.value = true
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // A null versionName or a failed lookup both give "?".
            val version = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"
            val ok = graph.supabase.submitBugReport(
                description.trim(), graph.settings.installId(), "${Build.MANUFACTURER} ${Build.MODEL}", version,
                screenshot?.let { Base64.encodeToString(it, Base64.NO_WRAP) }, audioBase64,
            )
            // Reset before onDone runs; clearAudio follows only on success, so a failed send keeps
            // the voice note.
            _sending.value = false
            if (ok) clearAudio()
            onDone(ok)
        }
    }

    /**
     * Stops a recording still running when the view model is cleared, releasing the MediaRecorder.
     */
    override fun onCleared() { stopRecording() }
}
