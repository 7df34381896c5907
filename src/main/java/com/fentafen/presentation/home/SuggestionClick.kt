/*
 * Callback bound to one suggestion string that passes it to the search view model's
 * suggestion-click handler.
 */
package com.fentafen.presentation.home

import com.fentafen.presentation.search.SearchViewModel

internal class SuggestionClick(
    private val searchViewModel: SearchViewModel,
    private val suggestion: String,
) : () -> Unit {
    override fun invoke() {
        searchViewModel.onSuggestionClick(suggestion)
    }
}
