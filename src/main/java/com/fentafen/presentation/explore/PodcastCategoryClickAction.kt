/*
 * Tapping a category selects it in the shared selectedCategory state and clears the search query.
 */
package com.fentafen.presentation.explore

import androidx.compose.runtime.MutableState

internal class PodcastCategoryClickAction(
    private val category: String,
    private val selectedCategory: MutableState<String>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
        query.value = ""
    }
}
