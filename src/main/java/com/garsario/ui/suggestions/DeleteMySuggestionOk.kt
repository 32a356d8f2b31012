/*
 * Deletes one community suggestion through model.supabase, passing its id and
 * model.installIdFor(); any exception becomes false.
 */
package com.garsario.ui.suggestions

import com.garsario.core.model.CommunitySuggestion

internal class DeleteMySuggestionOk(
    private val model: SuggestionsViewModel,
    private val suggestion: CommunitySuggestion,
) {
    suspend operator fun invoke(): Boolean = runCatching {
        model.supabase.deleteMySuggestion(suggestion.id, model.installIdFor())
    }.getOrDefault(false)
}
