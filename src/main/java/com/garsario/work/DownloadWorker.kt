package com.garsario.work

import com.garsario.data.prefs.SettingsStore
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

class DownloadWorker {
    suspend fun doWork(settings: SettingsStore): Int {
        // Takes only the current limit from the flow, then stops collecting.
        val readLimit: suspend () -> Int = { settings.concurrentDownloads.first() }
        return readLimit()
    }

    companion object {

        // Suspends until fewer than max download slots are in use.
        suspend fun acquireDownloadSlot(max: Int) {
            coroutineScope {
                // first with a predicate suspends until the flow emits a value below max; if max
                // is zero or negative it never resumes.
                activeDownloadSlots.first { it < max }
            }
        }
    }
}
