/*
 * Callback bound to one recent query that re-runs it through the search view model's
 * suggestion-click handler.
 */
package com.fentafen.presentation.home

import com.fentafen.presentation.search.SearchViewModel

internal class RecentSearchSelect(
    private val searchViewModel: SearchViewModel,
    private val recent: String,
) : () -> Unit {
    override fun invoke() = searchViewModel.onSuggestionClick(recent)
}
