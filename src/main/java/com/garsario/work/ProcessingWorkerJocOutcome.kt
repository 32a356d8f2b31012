package com.garsario.work

import androidx.documentfile.provider.DocumentFile
import com.garsario.core.joc.JocOrganizer
import com.garsario.core.joc.JocOrganizerSaf
import com.garsario.core.joc.JocOutcome
import java.io.File
import kotlinx.coroutines.channels.Channel

/**
 * Runs the path-based [JocOrganizer] when `realRoot` is non-null, otherwise
 * the SAF-based [JocOrganizerSaf] on `docRoot`. Output lines go to `ch`.
 * Returns the [JocOutcome].
 */
internal fun ProcessingWorker.computeOutcome(
    realRoot: File?,
    addNumbers: Boolean,
    docRoot: DocumentFile?,
    ch: Channel<String>,
): JocOutcome {
    // trySend drops the line if the channel is closed, so output after closing is lost silently.
    val sink: (String) -> Unit = { ch.trySend(it) }
    return if (realRoot != null) {
        JocOrganizer(sink).organize(realRoot, System.currentTimeMillis(), addNumbers)
    } else {
        val saf = JocOrganizerSaf(
            applicationContext, sink,
        )
        // With realRoot null, docRoot must be non-null or this throws.
        saf.organize(docRoot!!, addNumbers)
    }
}
