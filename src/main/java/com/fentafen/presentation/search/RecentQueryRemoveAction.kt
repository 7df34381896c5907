/*
 * Click handler that asks the view model to drop one fixed recent query.
 */
package com.fentafen.presentation.search

internal class RecentQueryRemoveAction(private val viewModel: SearchViewModel, private val query: String): () -> Unit {
    override fun invoke() = viewModel.removeRecentQuery(query)
}
