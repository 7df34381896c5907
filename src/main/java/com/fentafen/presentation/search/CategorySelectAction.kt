/*
 * Click handler that reports one fixed category as selected to the view model.
 */
package com.fentafen.presentation.search

internal class CategorySelectAction(private val viewModel: SearchViewModel, private val category: SearchCategory): () -> Unit {
    override fun invoke() = viewModel.onCategorySelected(category)
}
