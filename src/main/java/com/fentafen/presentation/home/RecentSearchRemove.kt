/*
 * Callback bound to one recent query that asks the search view model to remove that query.
 */
package com.fentafen.presentation.home

import com.fentafen.presentation.search.SearchViewModel

internal class RecentSearchRemove(
    private val searchViewModel: SearchViewModel,
    private val recent: String,
) : () -> Unit {
    override fun invoke() = searchViewModel.removeRecentQuery(recent)
}
