package com.garsario.ui.youtube

/** Click action that hands the captured [candidate] to [onPick]. */
internal class PickCandidateAction(
    private val onPick: (DownloadHistoryViewModel.VideoCandidate) -> Unit,
    private val candidate: DownloadHistoryViewModel.VideoCandidate,
) : () -> Unit {
    /**
     * Passes on the candidate captured at construction, not whichever one is current at click
     * time.
     */
    override fun invoke() {
        onPick(candidate)
    }
}
