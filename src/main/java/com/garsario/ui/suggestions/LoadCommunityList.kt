/*
 * Fetches community suggestions via model.supabase; an exception yields an empty list,
 * indistinguishable from having none.
 */
package com.garsario.ui.suggestions

import com.garsario.core.model.CommunitySuggestion

internal class LoadCommunityList(private val model: SuggestionsViewModel) {
    suspend operator fun invoke(): List<CommunitySuggestion> =
        runCatching { model.supabase.fetchCommunitySuggestions() }.getOrElse { emptyList() }
}
