package com.fentafen.presentation.home

/**
 * The "Show All" of one mood shelf: shows that shelf's mood through the mood filter.
 */
internal class ShelfAction(
    private val viewModel: HomeViewModel,
    private val shelf: HomeMoodShelf,
) : () -> Unit {
    /**
     * filterMood is read when the action runs, not when it is built.
     */
    override fun invoke() = viewModel.selectMoodFilter(shelf.filterMood)
}
