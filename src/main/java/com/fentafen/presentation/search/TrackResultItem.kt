/*
 * Draws one track search result at a given index by building three remembered click handlers and
 * passing them, with the track, to LuxurySearchResultItem. The row handler gets the index and
 * search state, the action handler gets the track and selectedActionTrack, and the artist handler
 * gets the track and onArtistClick.
 */
package com.fentafen.presentation.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fentafen.domain.model.Track

@Suppress("FunctionName")
internal class TrackResultItem(
    private val items: List<Track>,
    private val dismissKeyboard: () -> Unit,
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val state: State<SearchState>,
    private val onArtistClick: (String) -> Unit,
    private val selectedActionTrack: MutableState<Track?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val track = items[index]
        // The key is the State holder, not its value, so a change in search state alone does not
        // rebuild this handler.
        val onClick = remember(dismissKeyboard, onTrackListClick, state, index) {
            SearchTrackListClick(dismissKeyboard, onTrackListClick, index, state)
        }
        // Only track is a key, so a new selectedActionTrack with the same track keeps the
        // old handler.
        val onActionClick = remember(track) {
            SearchTrackActionClick(track, selectedActionTrack)
        }
        val onArtistItemClick = remember(onArtistClick, track) {
            SearchArtistClick(onArtistClick, track)
        }
        LuxurySearchResultItem(track, onClick, onActionClick, onArtistItemClick)
    }
}
