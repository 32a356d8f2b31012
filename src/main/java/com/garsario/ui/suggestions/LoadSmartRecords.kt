package com.garsario.ui.suggestions

import com.garsario.core.model.DownloadRecord
import kotlinx.coroutines.flow.first

/** Reads the current download records; an empty list if reading fails. */
internal class LoadSmartRecords(private val model: SuggestionsViewModel) {
    /**
     * Takes only the first emitted value of the flow, then stops collecting.
     */
    suspend operator fun invoke(): List<DownloadRecord> =
        runCatching { model.settings.downloadRecords.first() }.getOrElse { emptyList() }
}
