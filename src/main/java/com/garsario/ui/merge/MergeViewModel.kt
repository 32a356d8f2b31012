/*
 * Holds the merge screen's state and turns the chosen primary file and audio file into one FFmpeg
 * run that writes an MP4 into a GarsaRio folder under the public Downloads directory. The setters
 * store the two picks, and merge reads a snapshot of them, builds the argument list and runs the
 * engine off the main thread. Progress, the output path or an error flow back through the single
 * state flow, so the UI only needs to observe state.
 */
package com.garsario.ui.merge

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.os.Environment

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.garsario.GarsaRioApp
import com.garsario.core.FileLog
import com.garsario.core.ffmpeg.FfmpegEngine

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MergeViewModel(app: Application) : AndroidViewModel(app) {

    private val engine = (app as GarsaRioApp).graph.engine
    private val _state = MutableStateFlow(MergeUiState())
    val state: StateFlow<MergeUiState> = _state.asStateFlow()

    /**
     * Clearing resultPath and error here keeps an earlier result or failure from being shown
     * beside a newly picked input.
     */
    fun setPrimary(uri: Uri, name: String) = _state.update { it.copy(primaryUri = uri, primaryName = name, resultPath = null, error = null) }
    fun setAudio(uri: Uri, name: String) = _state.update { it.copy(audioUri = uri, audioName = name, resultPath = null, error = null) }

    /**
     * دمج في مهمة FFmpeg واحدة:
     *  - صورة + صوت  → فيديو يبقى طول الصوت (-shortest، libx264 + aac)
     *  - فيديو + صوت → -c copy (بدون إعادة ترميز = بدون فقدان جودة)
     * الإدخالات: الأساسي (صورة/فيديو) = 0 ، الصوت = 1
     */
    fun merge(contentResolver: ContentResolver) {
        // The snapshot s is reused later for primaryName, and merge quietly does nothing until
        // both a primary and an audio URI are set.
        val s = _state.value
        val primary = s.primaryUri ?: return
        val audio = s.audioUri ?: return

        // State flips to merging before the coroutine starts, so the UI reacts at once.
        _state.update { it.copy(merging = true, progress = 0, resultPath = null, error = null) }
        viewModelScope.launch {
            // An unknown type becomes "", which is not "image/" and therefore takes the
            // stream-copy video branch.
            val mime = contentResolver.getType(primary) ?: ""
            val isImage = mime.startsWith("image/")

            val inPrimary = FfmpegEngine.safRead(primary.toString())
            val inAudio = FfmpegEngine.safRead(audio.toString())

            val outDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GarsaRio",
            ).apply { mkdirs() }
            val ext = "mp4"
            // The name is cut to 60 characters before the suffix: "holiday.jpg" gives
            // "holiday_merged.mp4", and because "-y" is passed, a second merge of the same name
            // overwrites that file.
            val baseName = File(s.primaryName).nameWithoutExtension.take(60)
            val outFile = File(outDir, "${baseName}_merged.$ext")

            // With "-loop 1" the image repeats without end, so "-shortest" makes the audio decide
            // the output length.
            val args = if (isImage) {
                // صورة + صوت → فيديو بطول الصوت، الصوت AAC
                listOf(
                    "-y",
                    "-loop", "1", "-i", inPrimary,
                    "-i", inAudio,
                    "-shortest",
                    // x264's look-ahead keeps frames past the audio's end unless the muxer also cuts at the shortest stream.
                    "-fflags", "+shortest", "-max_interleave_delta", "100M",
                    "-c:v", "libx264", "-tune", "stillimage",
                    "-c:a", "aac", "-b:a", "192k",
                    outFile.absolutePath,
                )
            } else {
                // فيديو + صوت → نسخ الفيديو بدون إعادة ترميز، استبدال/إضافة الصوت
                listOf(
                    "-y",
                    "-i", inPrimary,
                    "-i", inAudio,
                    "-c", "copy",                       // الفيديو كما هو (بدون فقدان جودة)
                    "-map", "0:v:0", "-map", "1:a:0",   // فيديو الأول + صوت الثاني
                    outFile.absolutePath,
                )
            }

            FileLog.i("Merge", "بدء الدمج → ${outFile.name} (${if (isImage) "صورة+صوت" else "فيديو+صوت"})")
            // The engine runs on the IO dispatcher, and its progress callback writes straight into
            // state.
            val result = withContext(Dispatchers.IO) {
                engine.run(
                    args = args,
                    totalDurationMs = 0,   // لا يوجد نسبة دقيقة مع اختلاف المدد
                    onProgress = { p -> _state.update { it.copy(progress = p) } },
                    onLog = {},
                )
            }
            if (result.success) {
                FileLog.i("Merge", "اكتمل الدمج — ${outFile.absolutePath}")
                // Progress is forced to 100 on success, whatever value the callbacks last
                // reported.
                _state.update { it.copy(merging = false, progress = 100, resultPath = outFile.absolutePath) }
            } else {
                FileLog.e("Merge", "فشل الدمج — ${result.failLog}")
                _state.update { it.copy(merging = false, error = "فشل الدمج: ${result.failLog?.take(120)}") }
            }
        }
    }
}
