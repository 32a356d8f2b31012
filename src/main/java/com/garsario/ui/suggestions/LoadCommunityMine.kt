/*
 * Fetches suggestion ids for model.installIdFor(); any exception yields an empty set.
 */
package com.garsario.ui.suggestions

internal class LoadCommunityMine(private val model: SuggestionsViewModel) {
    suspend operator fun invoke(): Set<Long> =
        runCatching { model.supabase.fetchMySuggestionIds(model.installIdFor()) }.getOrElse { emptySet() }
}
