/*
 * Upvotes a community suggestion by id, passing back the service's Boolean result.
 */
package com.garsario.ui.suggestions

import com.garsario.core.model.CommunitySuggestion

internal suspend fun SuggestionsViewModel.upvoteSuggestionOk(suggestion: CommunitySuggestion): Boolean {
    val id = suggestion.id
    return supabase.upvoteSuggestion(id)
}
