/*
 * Hides the keyboard, then stores the query in the view model before calling search.
 */
package com.fentafen.presentation.search

internal class QuerySubmitAction(private val dismissKeyboard: () -> Unit, private val viewModel: SearchViewModel, private val query: String): () -> Unit {
    override fun invoke() {
        dismissKeyboard()
        viewModel.onQueryChanged(query)
        viewModel.search()
    }
}
