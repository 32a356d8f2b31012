/*
 * Immutable result holder: three counts, tree and CSV text, a snapshot map; report and
 * playbackReport default to empty.
 */
package com.garsario.core.joc

data class JocOutcome(
    val ordered: Int,
    val corruptFiles: Int,
    val emptyDirs: Int,
    val tree: String,
    val snapshot: Map<String, String>,
    val csv: String,
    val report: List<JocFileRef> = emptyList(),
    val playbackReport: String = "",
)
