/*
 * Draws one mood shelf inside a lazy list. It takes the item at index as a HomeMoodShelf, builds
 * remembered action and track-click handlers, passes them to MoodShelfPanel, and then adds 16 dp
 * of spacing below.
 */
package com.fentafen.presentation.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentafen.domain.model.Track

class MoodShelfItemContent(
    private val items: List<*>,
    private val viewModel: HomeViewModel,
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val onTrackClick: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a HomeMoodShelf.
        val shelf = items[index] as HomeMoodShelf
        val onShelfAction = remember(viewModel, shelf) { ShelfAction(viewModel, shelf) }
        // Keyed on the shelf and both callbacks, so a new handler is built only when one of them
        // changes.
        val onTrackClickShelf = remember(shelf, onTrackListClick, onTrackClick) {
            ShelfTrackClickHandler(shelf, onTrackListClick, onTrackClick)
        }
        MoodShelfPanel(
            shelf,
            onShelfAction,
            onTrackClickShelf,
        )
        Spacer(Modifier.height(16.dp))
    }
}
