package com.garsario.ui.youtube

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garsario.core.model.Operation
import com.garsario.data.history.DownloadHistoryStore
import com.garsario.ui.operation.titleRes

/** The operations that take one file and write one output: the audio ones for an audio file, else the video ones. */
internal fun singleFileOpsFor(isAudio: Boolean): List<Operation> =
    if (isAudio) listOf(Operation.AUDIO_CONVERT_MP3, Operation.AUDIO_COMPRESS, Operation.AUDIO_SPEED,
        Operation.AUDIO_SILENCE, Operation.AUDIO_LOUDNORM)
    else listOf(Operation.VIDEO_COMPRESS, Operation.VIDEO_SPEED, Operation.VIDEO_CONVERT, Operation.VIDEO_EXTRACT_AUDIO)

/** True when the name's extension is one of the library's audio extensions. */
internal fun String.isAudioFile(): Boolean = substringAfterLast('.', "").lowercase() in DownloadHistoryStore.AUDIO_EXTENSIONS

@JvmName("isAudioFileName")
internal fun isAudioFile(name: String): Boolean = name.isAudioFile()

/** A menu item's text: the operation's title. */
@Composable
internal fun OperationItemContent(op: Operation) {
    Text(stringResource(titleRes(op)))
}
