/*
 * Maps a list index to the content type of the track stored at that position.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class ArtistTrackTypeLookup(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
