/*
 * Hides the keyboard first, then hands the bound suggestion text to the view model.
 */
package com.fentafen.presentation.search

internal class SearchSuggestionClick(private val dismissKeyboard: () -> Unit, private val viewModel: SearchViewModel, private val suggestion: String): () -> Unit {
    override fun invoke() {
        dismissKeyboard()
        viewModel.onSuggestionClick(suggestion)
    }
}
