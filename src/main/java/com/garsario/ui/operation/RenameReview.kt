/*
 * Models the rename review as one of four exclusive states; every state except Hidden carries
 * missedNames.
 */
package com.garsario.ui.operation

sealed interface RenameReview {
    data object Hidden : RenameReview

    data class LoadingAi(val missedNames: List<String>) : RenameReview

    /**
     * error defaults to null, so this state can be built without one.
     */
    data class NeedManualInput(
        val prompt: String,
        val missedNames: List<String>,
        val error: String? = null,
    ) : RenameReview

    data class ShowPreview(
        val proposals: List<RenameProposal>,
        val missedNames: List<String>,
    ) : RenameReview
}
