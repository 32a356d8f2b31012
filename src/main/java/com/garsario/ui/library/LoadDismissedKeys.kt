/*
 * Reads the dismissed duplicate keys from the view model's store.
 */
package com.garsario.ui.library

internal suspend fun LibraryIssuesViewModel.loadDismissedKeys(): Set<String> =
    store.loadDismissedDuplicateKeys()
