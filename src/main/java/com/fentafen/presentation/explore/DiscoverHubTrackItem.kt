/*
 * Renders the track at a lazy-list index as a DiscoverTrackCard. A click passes onTrackClick that
 * track plus the tracks list given at construction, which is separate from items. The options
 * action passes the track alone.
 */
package com.fentafen.presentation.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fentafen.domain.model.Track

internal class DiscoverHubTrackItem(
    private val items: List<Track>,
    private val onTrackClick: (Track, List<Track>) -> Unit,
    private val tracks: List<Track>,
    private val onTrackOptions: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: Track = items[index]
        DiscoverTrackCard(
            track = item,
            onClick = { onTrackClick(item, tracks) },
            onOptions = { onTrackOptions(item) },
        )
    }
}
