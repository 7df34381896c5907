/*
 * Maps a list index to the key of the track stored at that position.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class ArtistTrackKeyLookup(
    private val key: (Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
