/*
 * Hides the keyboard, then passes the results read at click time and the index plus one, so index
 * 0 arrives as 1.
 */
package com.fentafen.presentation.search

import androidx.compose.runtime.State
import com.fentafen.domain.model.Track

internal class SearchTrackListClick(private val dismissKeyboard: () -> Unit, private val onTrackListClick: (List<Track>, Int) -> Unit, private val index: Int, private val state: State<SearchState>): () -> Unit {
    override fun invoke() {
        dismissKeyboard()
        onTrackListClick(state.value.results, index + 1)
    }
}
